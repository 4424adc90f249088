// The real SMTP server for runs and tests: GreenMail (from Maven Central) on 127.0.0.1:25 with the
// account the crash report logs in with. It runs in a class loader of its own, with its own copy of
// JavaMail, as it would on another machine, so it shares no JavaMail state with the app.
package standin;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class MailServer {

    private static final String[] JARS_OF = {
            "com.icegreen.greenmail.util.GreenMail", "javax.mail.Session", "javax.activation.DataHandler",
            "org.slf4j.LoggerFactory",
    };

    private final Object mGreenMail;
    private final ClassLoader mLoader;

    public MailServer(String user, String password) throws Exception {
        List<URL> jars = new ArrayList<URL>();
        for (String name : JARS_OF) {
            String where = ClassLoader.getSystemResource(name.replace('.', '/') + ".class").toString();
            jars.add(new URL(where.substring("jar:".length(), where.indexOf("!/"))));
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        mLoader = loader;
        Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Object smtp = setup.getConstructor(int.class, String.class, String.class).newInstance(25, "127.0.0.1", "smtp");
        Object setups = java.lang.reflect.Array.newInstance(setup, 1);
        java.lang.reflect.Array.set(setups, 0, smtp);
        mGreenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setups.getClass())
                .newInstance(setups);
        call(mGreenMail, "setUser", user, user, password);
        call(mGreenMail, "start");
    }

    public void stop() throws Exception {
        call(mGreenMail, "stop");
    }

    /** The mails received so far, each as {subject, body}. */
    public List<String[]> received() throws Exception {
        List<String[]> mails = new ArrayList<String[]>();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(mLoader);
        try {
            for (Object m : (Object[]) call(mGreenMail, "getReceivedMessages")) {
                mails.add(new String[] {String.valueOf(call(m, "getSubject")), String.valueOf(call(m, "getContent"))});
            }
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        return mails;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
