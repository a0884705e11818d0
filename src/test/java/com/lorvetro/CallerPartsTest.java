/*
 * Builds UI parts the way their callers do and checks their behaviour against the shared test
 * line, which TestLine.start sets up once. The parts covered are the JavaFX web view with its
 * JavaScript bridge, the result radio group, the two PLC signal dialogs, the material table's scan
 * button editor and the older OP20 panel running locally. JavaFX work goes through onFx and Swing
 * work through EventQueue, because each toolkit's objects must be used on its own thread. State
 * that changes asynchronously is polled with waitFor rather than read once.
 */
package com.lorvetro;

import static com.lorvetro.TestLine.all;
import static com.lorvetro.TestLine.dialog;
import static com.lorvetro.TestLine.plc;
import static com.lorvetro.TestLine.waitFor;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.component.MesRadio;
import com.lorvetro.component.MesWebView;
import com.lorvetro.component.PlcSignalMonitor02;
import com.lorvetro.component.PlcSignalMonitor03;
import com.lorvetro.component.WorkJPanelOP20Old;
import com.lorvetro.ui.MesClient;
import com.lorvetro.ui.TableCellEditorButton;

import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Worker;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The parts that callers create: each made and used the way a caller would. */
class CallerPartsTest {

    @BeforeAll
    static void line() throws Exception {
        TestLine.start();
    }

    /**
     * Runs the task on the JavaFX thread and blocks up to 20 seconds for its result; an exception
     * in the task is rethrown here, wrapped by the future.
     */
    static Object onFx(java.util.concurrent.Callable<Object> task) throws Exception {
        CompletableFuture<Object> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(task.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    static boolean loaded() {
        try {
            // Any failure, including the 20-second wait running out, counts as not loaded, so
            // waitFor simply polls again.
            return MesWebView.engine != null && onFx(() -> MesWebView.engine.getLoadWorker().getState()) == Worker.State.SUCCEEDED;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void webViewPageScriptCallsJava() throws Exception {
        Path page = Files.createTempFile("mes", ".html");
        // The page's scan function calls the Java object exposed as apps; the expected reply
        // sid42:java:扫码 shows that the reply combines the session id with the text passed in.
        Files.writeString(page, "<html><body><script>function scan(t){return apps.callFromJs(t);}</script></body></html>");
        MesClient.sessionid = "sid42";
        MesWebView view = new MesWebView(page.toUri().toString());
        waitFor(CallerPartsTest::loaded);
        assertEquals("sid42:java:扫码", onFx(() -> MesWebView.engine.executeScript("scan('扫码')")));
        onFx(() -> {
            // Reloading must expose the bridge again, which the second script call checks.
            view.reloadWeb();
            return null;
        });
        waitFor(CallerPartsTest::loaded);
        assertEquals("sid42:java:again", onFx(() -> MesWebView.engine.executeScript("scan('again')")));
    }

    @Test
    void radioResultFollowsChoiceAndSetResult() throws Exception {
        MesRadio radio = new MesRadio(new String[] {"合格", "不合格"}, new String[] {"OK", "NG"});
        JRadioButton ok = (JRadioButton) radio.getComponent(0);
        JRadioButton ng = (JRadioButton) radio.getComponent(1);
        // Nothing is selected at first, so the result is the empty string.
        assertEquals("", radio.getResult());
        ng.doClick();
        assertEquals("NG", radio.getResult());
        radio.setResult("OK");
        assertTrue(ok.isSelected());
        assertEquals("OK", radio.getResult());
        // A value that is not one of the codes clears the result instead of keeping OK.
        radio.setResult("X");
        assertEquals("", radio.getResult());
    }

    @Test
    void signalDialogsOpenedTwiceEachRefreshTheirOwnLabels() throws Exception {
        S7PLC s7 = new S7PLC(EPlcType.S1500, "127.0.0.1");
        // The bit is set before the dialog opens, so its first read already shows it ON.
        plc("DB7012.1.1=true");
        refreshFirstOfTwo(new PlcSignalMonitor02(s7, "DB7012", "中转车30", null).createSignalButton(),
                "中转车30 - 核心PLC信号", "OFF OFF ON", "DB7012.1.1=false", "OFF OFF OFF");
        plc("DB7003.6.1=true");
        refreshFirstOfTwo(new PlcSignalMonitor03(s7, "DB7003", "OP025X", null).createSignalButton(),
                "OP025X - PLC信号监控(03)", "OFF ON OFF", "DB7003.6.1=false", "OFF OFF OFF");
    }

    static String states(JDialog d) {
        // Joins the ON/OFF label texts in component order, such as OFF OFF ON, ignoring all other
        // labels.
        return all(d.getContentPane(), JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t.equals("ON") || t.equals("OFF")).collect(Collectors.joining(" "));
    }

    /** Opens the dialog twice, changes the PLC and presses refresh in the first dialog. */
    static void refreshFirstOfTwo(JButton button, String title, String shown, String change, String refreshed) throws Exception {
        EventQueue.invokeAndWait(button::doClick);
        JDialog first = dialog(title);
        waitFor(() -> states(first).equals(shown));
        // The second click opens a further dialog with the same title; the refresh must still
        // update the first dialog's own labels.
        EventQueue.invokeAndWait(button::doClick);
        plc(change);
        // The first button in the dialog's content pane is taken as its refresh button.
        EventQueue.invokeAndWait(all(first.getContentPane(), JButton.class).get(0)::doClick);
        waitFor(() -> states(first).equals(refreshed));
        // Disposes every dialog with this title, so no dialog from this test is left for a later
        // lookup by title.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                EventQueue.invokeAndWait(w::dispose);
            }
        }
    }

    @Test
    void scanButtonEditorReadsSelectedMaterialRow() throws Exception {
        // Seven columns matching the header below; column 3, the operation column, holds the
        // button and so has null data.
        MesClient.rowData = new Object[][] {
            {"焊丝", "B001", "3", null, "FSW", "m1", "1"},
            {"夹具", "B002", "9", null, "FSW", "m2", "2"}};
        MesClient.table = new JTable(MesClient.rowData, new Object[] {"物料名称", "绑定批次", "剩余次数", "操作", "工艺", "ID", "类型"});
        // Row 1 is selected, so the editor reads the second material row.
        MesClient.table.setRowSelectionInterval(1, 1);
        JButton btn = (JButton) new TableCellEditorButton().getTableCellEditorComponent(MesClient.table, null, true, 1, 3);
        assertEquals("扫码", btn.getText());
        assertDoesNotThrow(() -> btn.doClick());
    }

    @Test
    void oldOp20RunsLocallyWithoutPlc() throws Exception {
        WorkJPanelOP20Old old = new WorkJPanelOP20Old("A");
        MesClient.isLogin = 1;
        // Waits 3.5 seconds so the panel's timers have run before its state is read.
        Thread.sleep(3500);
        assertEquals(1, old.isLocal);
        assertEquals("DB7000", old.plcDb);
        assertEquals("等待请求扫码", old.status_menu.getText());
        // plc returns the address with its value as text, so a set bit would end with true.
        assertFalse(plc("DB7000.0.4").endsWith("true"));
        // The timers are cancelled so the panel stops working once the test ends.
        old.oprnoTimer.cancel();
        old.heartTimer.cancel();
    }
}
