// Stand-in for the web browser that hosts NumberReceiverApplet: no browser runs applets here. It
// does the browser's part and no more: each applet parameter is the system property of that name
// (a -D option; an unset one leaves the applet's own default), showDocument prints the page the
// browser would open, and the window's life calls init, start, stop and destroy.
//
//   java -DserverPort=9876 -DdebugMode=true -cp receiver/target/classes:belvovik/target/classes stubs/AppletViewer.java

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletViewer {

  public static void main(String[] args) {
    NumberReceiverApplet applet = new NumberReceiverApplet();

    AppletContext context = new AppletContext() {
      public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
      }
      public void showDocument(URL url) {}
      public AudioClip getAudioClip(URL url) { return null; }
      public Image getImage(URL url) { return null; }
      public Applet getApplet(String name) { return null; }
      public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
      public void showStatus(String status) {}
      public void setStream(String key, InputStream stream) {}
      public InputStream getStream(String key) { return null; }
      public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    };

    applet.setStub(new AppletStub() {
      public String getParameter(String name) { return System.getProperty(name); }
      public AppletContext getAppletContext() { return context; }
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public void appletResize(int width, int height) {}
    });

    Frame frame = new Frame("NumberReceiverApplet");
    applet.setPreferredSize(new Dimension(350, 250));
    applet.setSize(350, 250);
    frame.add(applet);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
      }
    });

    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
