/*
 * Checks the client's views against the servers, after one shared login for the class. The first
 * test creates an order and a quality result through DataUtil and waits for them to show in the
 * work-record tabs. The second clicks a QR button and measures the icon. The third sets PLC bits
 * through the terminal command and reads the state labels of the signal dialogs. Each test
 * disposes its own dialogs and clears the bits it set, since all tests share one client.
 */
package com.lorvetro;

import static com.lorvetro.TestLine.all;
import static com.lorvetro.TestLine.dialog;
import static com.lorvetro.TestLine.plc;
import static com.lorvetro.TestLine.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.component.PlcSignalMonitor;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;
import com.lorvetro.ui.WorkRecordPanel;

import java.awt.EventQueue;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Work records, QR codes and the PLC signal dialogs. */
class ViewsTest {

    @BeforeAll
    static void login() throws Exception {
        TestLine.loggedIn();
    }

    @Test
    void workRecordTabsFillFromMesPerStationAndForTheLine() throws Exception {
        // The "data" field of the reply holds the new SN. The order is created at OP010A, and an
        // OK result for it is then sent at OP025A.
        String sn = DataUtil.createOrder("OP010A", "1", "10001").getString("data");
        DataUtil.sendQuality(sn, "OP025A", "OK", "10001");
        // These are fixed tab positions, so adding or reordering tabs in the client breaks these
        // casts.
        JTabbedPane records = (JTabbedPane) MesClient.tabbedPane.getComponentAt(4);
        WorkRecordPanel op025a = (WorkRecordPanel) records.getComponentAt(6);
        WorkRecordPanel line = (WorkRecordPanel) records.getComponentAt(12);
        EventQueue.invokeAndWait(() -> records.setSelectedIndex(6));
        // The new SN is expected in row 0, because the server's listData inserts each match at
        // index 0, newest first.
        waitFor(() -> op025a.model.getRowCount() > 0 && sn.equals(op025a.model.getValueAt(0, 0)));
        // Every row must carry OP025A in column 1, which shows that the station filter was
        // applied.
        for (int row = 0; row < op025a.model.getRowCount(); row++) {
            assertEquals("OP025A", op025a.model.getValueAt(row, 1));
        }
        EventQueue.invokeAndWait(() -> records.setSelectedIndex(12));
        // The line tab is unfiltered, so it has to hold at least as many rows as the station tab.
        waitFor(() -> line.model.getRowCount() >= op025a.model.getRowCount() && line.model.getRowCount() > 0);
    }

    @Test
    void qrCodeButtonShowsTheSn() throws Exception {
        EventQueue.invokeAndWait(() -> MesClient.workJPanelOP25A.productSn.setText("SN00000000000000042"));
        // invokeLater keeps a possibly modal dialog from blocking the test thread; the dialog is
        // then awaited by its title.
        EventQueue.invokeLater(MesClient.workJPanelOP25A.qrcodeBtn::doClick);
        waitFor(() -> dialog("OP025") != null);
        JDialog qr = dialog("OP025");
        // The first label in the dialog holds the QR image, expected 200 pixels wide.
        assertEquals(200, all(qr.getContentPane(), JLabel.class).get(0).getIcon().getIconWidth());
        EventQueue.invokeAndWait(qr::dispose);
        EventQueue.invokeAndWait(MesClient.workJPanelOP25A::resetScanA);
    }

    @Test
    void signalDialogsShowPlcBitsOrErr() throws Exception {
        // Byte 1 bit 0 of DB7013 is the ninth of the ten states shown in the OP030B dialog.
        plc("DB7013.1.0=true");
        EventQueue.invokeAndWait(MesClient.workJPanelScanB.signalBtn::doClick);
        // The dialog is looked up without waiting, so the click must have shown it by the time
        // doClick returns; otherwise states gets null.
        JDialog ten = dialog("OP030B - PLC信号监控");
        waitFor(() -> states(ten).equals("OFF OFF OFF OFF OFF OFF OFF OFF ON OFF"));
        // The bit is cleared so that later tests see it off.
        plc("DB7013.1.0=false");

        plc("DB7003.6.1=true");
        EventQueue.invokeAndWait(MesClient.workJPanelOP25A.signalBtn::doClick);
        JDialog three = dialog("OP025A - PLC信号监控(03)");
        waitFor(() -> states(three).equals("OFF ON OFF"));
        plc("DB7003.6.1=false");

        // Nothing listens on port 1 of localhost, and the 300 ms timeout keeps the failing connect
        // short, so every state reads ERR.
        S7PLC unreachable = new S7PLC(EPlcType.S1500, "127.0.0.1", 1);
        unreachable.setConnectTimeout(300);
        EventQueue.invokeAndWait(new PlcSignalMonitor(unreachable, "DB7000", "OP020X", null)::showSignalDialog);
        JDialog err = dialog("OP020X - PLC信号监控");
        waitFor(() -> states(err).equals("ERR ERR ERR ERR ERR ERR ERR ERR ERR ERR"));
        EventQueue.invokeAndWait(() -> {
            ten.dispose();
            three.dispose();
            err.dispose();
        });
    }

    static String states(JDialog d) {
        // Only the state texts are kept, in the depth-first order all returns, which drops titles
        // and signal names.
        List<String> texts = all(d.getContentPane(), JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t.equals("ON") || t.equals("OFF") || t.equals("ERR") || t.equals("--")).collect(Collectors.toList());
        return String.join(" ", texts);
    }
}
