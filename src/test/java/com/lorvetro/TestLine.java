/*
 * Starts the servers and the client once per JVM and gives the tests helpers for driving them. The
 * MES, PLC and scanner servers are loaded by class name through reflection, and the client is
 * started through its main. The other helpers cover logging in, typing PLC terminal lines, calling
 * members by reflection, polling with a deadline, and finding Swing components in visible dialogs.
 * Any helper that reads MesClient statics depends on start having run first; loggedIn calls it
 * itself.
 */
package com.lorvetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvetro.ui.LoginFarme;
import com.lorvetro.ui.MesClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The line as the tests run it: the stand-ins from stubs/ (MES on 8980, PLCs and fixtures on 102,
 * scanners on 9004, as config/config.properties names them) and the program started by its main.
 */
public final class TestLine {
    /**
     * These are typed Object because their classes are found by name at run time; each is only
     * ever used through call or field.
     */
    public static Object mes, plc, scanner;
    /**
     * These are recorded on the event thread as soon as the welcome window shows, so later tests
     * can check the start-up state after other tests have changed it.
     */
    public static boolean loginShownAtStart, frameHiddenAtStart;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The flag is set before anything is started, so a later call after a failed start returns
        // at once and does not try again.
        started = true;
        Path db = Path.of("target", "test-mes.db");
        // The file is deleted so that each run begins with no data at this path.
        Files.deleteIfExists(db);
        System.setProperty("mes.db", db.toString());
        startMes();
        // The PLC server gets its port through the constructor and starts with no arguments, while
        // the scanner takes its port in start.
        plc = Class.forName("PlcServer").getConstructor(int.class).newInstance(102);
        call(plc, "start");
        scanner = Class.forName("ScannerServer").getConstructor().newInstance();
        call(scanner, "start", 9004);
        MesClient.main(new String[0]);
        // The client's statics are polled from the test thread until the welcome window exists and
        // is visible, for at most 20 s.
        waitFor(() -> MesClient.welcomeWin != null && MesClient.welcomeWin.isVisible());
        EventQueue.invokeAndWait(() -> {
            loginShownAtStart = MesClient.welcomeWin.isVisible();
            frameHiddenAtStart = !MesClient.mesClientFrame.isVisible();
        });
    }

    public static void startMes() throws Exception {
        mes = Class.forName("MesServer").getConstructor().newInstance();
        call(mes, "start", 8980);
    }

    /** Logs in with the password form as system, unless a user is logged in already. */
    public static void loggedIn() throws Exception {
        start();
        // isLogin is 1 once a login has succeeded, so a second test class that calls this reuses
        // the session.
        if (MesClient.isLogin != 1) {
            login("system", "admin123");
            // login only calls LoginFarme.login on the event thread, so the result is awaited
            // here.
            waitFor(() -> MesClient.isLogin == 1);
        }
    }

    public static void login(String user, String password) throws Exception {
        // invokeAndWait returns once login() has returned on the event thread.
        EventQueue.invokeAndWait(() -> {
            LoginFarme.userNameTxt.setText(user);
            LoginFarme.userPasswordTxt.setText(password);
            LoginFarme.login();
        });
    }

    /** A line typed at the PLC stand-in's terminal; answers e.g. "DB7020.0.3 = true". */
    public static String plc(String line) throws Exception {
        return (String) call(plc, "command", line);
    }

    public static boolean bit(String address) throws Exception {
        // An answer such as "DB7020.0.3 = true" gives true. A non-bool answer such as "DB7020.2 =
        // 5", or an error text, gives false.
        return plc(address).endsWith("true");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class and not its superclasses; a
        // missing name throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // A method matches by name and argument count alone, over all public methods including
        // inherited ones. With overloads of equal count, whichever getMethods lists first is
        // invoked. An int such as 9004 arrives boxed and is unboxed by invoke.
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from now, and the condition is checked every 100 ms on the
        // calling thread, so it runs about 200 times at most.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Once the deadline has passed, the assertion fails with this message instead of
            // looping forever.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting");
            Thread.sleep(100);
        }
    }

    /**
     * Runs an action on the event thread that opens an option pane, answers the pane with the
     * given value (and input, for an input dialog) and returns the message it showed.
     */
    public static String answer(Runnable action, Object value, Object input) throws Exception {
        // invokeLater is used because a modal option pane blocks the action until it is answered;
        // invokeAndWait here would never return.
        EventQueue.invokeLater(action);
        // A one-element array lets the lambda store the pane it found.
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> (pane[0] = find(JOptionPane.class)) != null);
        // String.valueOf turns a null message into "null".
        String message = String.valueOf(pane[0].getMessage());
        // Setting the value is what closes a pane shown by JOptionPane's dialogs, so any input has
        // to be set before it.
        EventQueue.invokeAndWait(() -> {
            if (input != null) {
                pane[0].setInputValue(input);
            }
            pane[0].setValue(value);
        });
        // Waiting until no visible dialog holds a pane keeps the next answer call from finding
        // this same pane.
        waitFor(() -> find(JOptionPane.class) == null);
        return message;
    }

    public static String answer(Runnable action) throws Exception {
        return answer(action, JOptionPane.OK_OPTION, null);
    }

    /** The first component of the type in a visible dialog. */
    public static <T extends Component> T find(Class<T> type) {
        // Window.getWindows can also list disposed windows, so only visible dialogs are searched,
        // in the order the method returns them.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) {
                List<T> found = all(w, type);
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        return null;
    }

    public static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            // The title has to match exactly; null means no visible dialog has it.
            if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * The search is depth-first, and each match is listed before its own descendants. The
     * container c itself is never tested.
     */
    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
            if (child instanceof Container) {
                list.addAll(all((Container) child, type));
            }
        }
        return list;
    }
}
