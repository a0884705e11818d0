/*
 * Drives one part through the line in a fixed order. Each test sets PLC values with plc and waits
 * for the station panel to answer with its own bits, status text and MES records. The SN ordered
 * in the first test is kept in the static sn and used by every later test, so the tests only work
 * in the given order and after OP10 succeeds. Polls use waitFor with bitQuiet, and MES effects are
 * checked through DataUtil.workRecords or through lists kept by the test MES server and read with
 * field.
 */
package com.lorvetro;

import static com.lorvetro.TestLine.bit;
import static com.lorvetro.TestLine.field;
import static com.lorvetro.TestLine.plc;
import static com.lorvetro.TestLine.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.lorvetro.component.WorkJPanelOP10;
import com.lorvetro.component.WorkJPanelOP20;
import com.lorvetro.component.WorkJPanelOP25;
import com.lorvetro.component.WorkJPanelOP30;
import com.lorvetro.component.WorkJPanelScan;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;
import com.lorvetro.util.JdbcUtils;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One part through the line, each station driven by its PLC bits as the PLC stand-in sets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StationCycleTest {
    /**
     * Set by the first test from the SN that OP10 receives; every later test relies on it.
     */
    static String sn;

    @BeforeAll
    static void login() throws Exception {
        TestLine.loggedIn();
    }

    static boolean recorded(String oprno, String result) {
        // Looks for any record of this SN with the given result among the station's records on
        // line XT.
        JSONArray data = DataUtil.workRecords(oprno, "XT").getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONObject r = data.getJSONObject(i);
            if (r.getString("sn").equals(sn) && r.getString("result").equals(result)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(1)
    void op10OrdersSnAndReportsQualityWithRackMaterials() throws Exception {
        WorkJPanelOP10 op10 = MesClient.workJPanelOP10A;
        // These values are written before the request; the resulting record must later carry
        // materials y5|y2.
        plc("DB7020.2=3");
        plc("DB7020.4=5");
        plc("DB7020.6=2");
        plc("DB7020.0.0=true");
        // The panel fills productSn with a 19-character SN once MES answers.
        waitFor(() -> op10.productSn.getText().length() == 19);
        sn = op10.productSn.getText();
        // The SN is also written back to the PLC string at DB7020.8, and bit 0.3 acknowledges the
        // request.
        assertEquals("DB7020.8 = \"" + sn + "\"", plc("DB7020.8:string"));
        assertTrue(bit("DB7020.0.3"));
        // Dropping the request and raising 0.1 starts work, after which the acknowledgement at 0.3
        // must fall.
        plc("DB7020.0.0=false");
        plc("DB7020.0.1=true");
        waitFor(() -> op10.status_menu.getText().equals("焗雕中"));
        waitFor(() -> !bitQuiet("DB7020.0.3"));
        plc("DB7020.0.1=false");
        // a failed quality report is sent again while the unloading request stays
        failWithMesDown(op10.status_menu, "DB7020.38.3=true");
        waitFor(() -> op10.productSn.getText().isEmpty());
        // The finished SN becomes MesClient.newSn, and bit 0.5 confirms the report.
        assertEquals(sn, MesClient.newSn);
        assertTrue(bit("DB7020.0.5"));
        JSONObject record = DataUtil.workRecords("OP010A", "XT").getJSONArray("data").getJSONObject(0);
        assertEquals("y5|y2", record.getString("materials"));
        plc("DB7020.38.3=false");
        waitFor(() -> !bitQuiet("DB7020.0.5"));
        // Once the request drops, the cached state returns to waiting for the next request, so a
        // restart resumes from there.
        assertEquals("等待请求焗雕码", JdbcUtils.getCache("cache_OP010A").getMsg());
    }

    @Test
    @Order(2)
    void op10RestoresCachedStateOnRestart() throws Exception {
        // Writes a cached mid-work state for panel B; the new panel must take its SN, message and
        // tjFlag from it.
        JdbcUtils.setCache("cache_OP010B", "{\"tjFlag\":2,\"msg\":\"焗雕中\",\"error\":0,\"sn\":\"" + sn + "\",\"lastSn\":\"" + sn + "\"}");
        WorkJPanelOP10 restored = new WorkJPanelOP10("B");
        // Cancelled at once so panel B runs no cycles of its own during the test.
        restored.oprnoTimer.cancel();
        restored.heartTimer.cancel();
        assertEquals(sn, restored.productSn.getText());
        assertEquals("焗雕中", restored.status_menu.getText());
        assertEquals(2, restored.tjFlag);
    }

    @Test
    @Order(3)
    void scanHandsOp10SnToOp20WhichMachinesSamplesAndReports() throws Exception {
        // The scan station's request at DB7003.0.0 must hand the OP10 SN to MesClient.preSn20 and
        // acknowledge with 0.1.
        plc("DB7003.0.0=true");
        waitFor(() -> sn.equals(MesClient.preSn20) && bitQuiet("DB7003.0.1"));
        plc("DB7003.0.0=false");
        waitFor(() -> !bitQuiet("DB7003.0.1"));

        WorkJPanelOP20 op20 = MesClient.workJPanelOP20A;
        // Values read while machining, 12.5 at DB9051.8 and 1500 at NCK.SSP.4; both appear later
        // in the stored sample text.
        plc("DB9051.8=12.5");
        plc("NCK.SSP.4=1500");
        // On the feeding request the station takes the scanned SN and acknowledges with 0.4.
        plc("DB7000.0.0=true");
        waitFor(() -> bitQuiet("DB7000.0.4"));
        assertEquals(sn, op20.productSnFeeding.getText());
        plc("DB7000.0.0=false");
        // On the start signal the panel goes to tjFlag 2 and collects samples; two or more show
        // that sampling repeats.
        plc("DB7000.0.2=true");
        waitFor(() -> op20.tjFlag == 2 && sn.equals(op20.productSn.getText()));
        waitFor(() -> op20.hjparams.size() >= 2);
        feedingRequestDuringMachining(op20.status_menu, "DB7000");
        plc("DB7000.0.2=false");
        // The finish signal first meets a stopped MES, then a retry records OK, clears the SN and
        // sets 0.5.
        failWithMesDown(op20.status_menu, "DB7000.0.1=true");
        waitFor(() -> recorded("OP020A", "OK"));
        waitFor(() -> op20.productSn.getText().isEmpty() && bitQuiet("DB7000.0.5"));
        plc("DB7000.0.1=false");

        // the samples are kept in SQLite, then uploaded and marked synced
        waitFor(() -> !JdbcUtils.getParams().isEmpty());
        // The stored sample text holds the values set above joined by |, as in 1500.0|0.0|12.5|.
        assertTrue(JdbcUtils.getParams().get(0).getParams().contains("1500.0|0.0|12.5|"));
        assertEquals("OP020A " + sn, JdbcUtils.getParams().get(0).getOprno() + " " + JdbcUtils.getParams().get(0).getSn());
        // Called directly rather than waiting for its timer; every row must then be marked synced,
        // and the server must hold one with this SN.
        MesClient.upParams();
        waitFor(() -> JdbcUtils.getParams().isEmpty());
        List<JSONObject> uploaded = field(TestLine.mes, "params");
        assertTrue(uploaded.stream().anyMatch(row -> sn.equals(row.getString("sn"))));
    }

    @Test
    @Order(4)
    void transferCarSavesSnAndScanGetsItBack() throws Exception {
        // Car 7 and floor 2 are saved with the SN, and the panel shows them as 7/2 once 0.4
        // acknowledges.
        plc("DB7002.2=7");
        plc("DB7002.4=2");
        plc("DB7002.0.0=true");
        waitFor(() -> bitQuiet("DB7002.0.4"));
        assertEquals("7/2", MesClient.workJPanelOP20Transfer.transferSn + "/" + MesClient.workJPanelOP20Transfer.transferFloor);
        plc("DB7002.0.0=false");
        waitFor(() -> !bitQuiet("DB7002.0.4"));

        // Cleared so that the wait below proves a fresh lookup.
        MesClient.preSn20 = "";
        plc("DB7003.2=7");
        plc("DB7003.4=2");
        // With bit 0.2 raised the scan station takes the SN from the saved car and floor, as the
        // wait below shows.
        plc("DB7003.0.2=true");
        plc("DB7003.0.0=true");
        waitFor(() -> sn.equals(MesClient.preSn20));
        plc("DB7003.0.0=false");
        // Car 9 has no saved SN, so the result is empty and preSn20 is cleared.
        plc("DB7003.2=9");
        plc("DB7003.0.0=true");
        waitFor(() -> MesClient.preSn20.isEmpty() && MesClient.workJPanelScanA.status_menu.getText().equals("扫码结果为空"));
        plc("DB7003.0.0=false");
        plc("DB7003.0.2=false");
    }

    @Test
    @Order(5)
    void scannerCodeGoesToOp30AndWrongLengthIsRefused() throws Exception {
        // Codes queued here are sent by the test scanner on its next read.
        BlockingQueue<String> codes = field(TestLine.scanner, "codes");
        WorkJPanelScan scan = MesClient.workJPanelScanB;
        // BAD123 does not have an SN's length, so it is refused with no acknowledgement at 0.1.
        codes.add("BAD123");
        plc("DB7013.0.0=true");
        waitFor(() -> scan.status_menu.getText().equals("扫码结果为空"));
        assertFalse(bit("DB7013.0.1"));
        codes.add(sn);
        waitFor(() -> sn.equals(MesClient.preSn30) && bitQuiet("DB7013.0.1"));
        plc("DB7013.0.0=false");

        WorkJPanelOP30 op30 = MesClient.workJPanelOP30A;
        // OP30 follows the same bit handshake as OP20 on DB7010: feeding 0.0 acknowledged by 0.4,
        // start 0.2, and finish 0.1 acknowledged by 0.5.
        plc("DB7010.0.0=true");
        waitFor(() -> bitQuiet("DB7010.0.4"));
        plc("DB7010.0.0=false");
        plc("DB7010.0.2=true");
        waitFor(() -> op30.tjFlag == 2 && op30.hjparams.size() >= 1);
        feedingRequestDuringMachining(op30.status_menu, "DB7010");
        plc("DB7010.0.2=false");
        plc("DB7010.0.1=true");
        waitFor(() -> recorded("OP030A", "OK"));
        waitFor(() -> bitQuiet("DB7010.0.5"));
        plc("DB7010.0.1=false");
        // The OP30 samples are stored under OP030A with the same SN.
        waitFor(() -> JdbcUtils.getParams().stream().anyMatch(p -> (p.getOprno() + " " + p.getSn()).equals("OP030A " + sn)));
    }

    @Test
    @Order(6)
    void op25ReportsResultSetsFeedbackAndFaceChangeClearsIt() throws Exception {
        WorkJPanelOP25 op25 = MesClient.workJPanelOP25A;
        // An SN that MES does not know is refused and the OK button stays disabled; resetScanA
        // clears the panel for the next entry.
        enter(op25, "SN00000000000000000");
        waitFor(() -> op25.status_menu.getText().equals("工件码SN00000000000000000不存在"));
        assertFalse(op25.finish_ok_bt.isEnabled());
        EventQueue.invokeAndWait(op25::resetScanA);

        enter(op25, sn);
        // enter runs the listeners synchronously, so the status can be read at once.
        assertEquals("工件可以加工", op25.status_menu.getText());
        EventQueue.invokeAndWait(op25.finish_ng_bt::doClick);
        assertEquals("结果提交成功，请扫下一件", op25.status_menu.getText());
        assertTrue(recorded("OP025A", "NG"));
        // An NG result sets DB7003.6.2; the face change signal 6.0 then clears it and switches the
        // icons to A green and B gray.
        assertTrue(bit("DB7003.6.2"));
        plc("DB7003.6.0=true");
        waitFor(() -> !bitQuiet("DB7003.6.2"));
        waitFor(() -> op25.aFaceLabel.getIcon() == op25.imageGreen && op25.bFaceLabel.getIcon() == op25.imageGray);
        plc("DB7003.6.0=false");

        // a part judged NG is refused at the next feeding check
        assertEquals("false", DataUtil.checkQuality(sn, "OP030B", "10001").getString("result"));
    }

    @Test
    @Order(7)
    void fixtureAndSafetyAlarmsAreSentOncePerOccurrence() throws Exception {
        List<JSONObject> alarms = field(TestLine.mes, "alarms");
        // A nonzero alarm number at DB9051.0 is a fixture alarm, since getFswAlarm is true only
        // for zero; DB7000.6.1 raises the emergency stop alarm.
        plc("DB9051.0=5");
        plc("DB7000.6.1=true");
        waitFor(() -> count(alarms, "OP020A随动夹具报警") == 1 && count(alarms, "OP020A急停故障") == 1);
        // Holding both signals for 3 more seconds must not send a second alarm.
        Thread.sleep(3000);
        assertEquals(1, count(alarms, "OP020A随动夹具报警"));
        assertEquals(1, count(alarms, "OP020A急停故障"));
        plc("DB9051.0=0");
        plc("DB7000.6.1=false");
        // Clearing both for 2.5 seconds lets the station see the alarm end, so raising 6.1 again
        // counts as a new occurrence.
        Thread.sleep(2500);
        plc("DB7000.6.1=true");
        waitFor(() -> count(alarms, "OP020A急停故障") == 2);
        plc("DB7000.6.1=false");
    }

    /** Stops the MES, sets the PLC line, waits for the station's retry message, starts the MES again. */
    static void failWithMesDown(JButton status, String plcLine) throws Exception {
        TestLine.call(TestLine.mes, "stop");
        plc(plcLine);
        waitFor(() -> status.getText().equals("请求失败，请重试"));
        // Restarts MES on port 8980, the port DataUtil uses, so the station's retry can succeed.
        TestLine.call(TestLine.mes, "start", 8980);
    }

    /** A feeding request during machining neither clears the status nor scans. */
    static void feedingRequestDuringMachining(JButton status, String db) throws Exception {
        plc(db + ".0.0=true");
        // Waits 3.2 seconds so any reaction to the request would have happened by now.
        Thread.sleep(3200);
        assertEquals("工件加工中", status.getText());
        assertFalse(bit(db + ".0.4"));
        plc(db + ".0.0=false");
    }

    static long count(List<JSONObject> alarms, String content) {
        return alarms.stream().filter(a -> a.getString("content").equals(content)).count();
    }

    /** Types the text into OP25's SN field and presses Enter. */
    static void enter(WorkJPanelOP25 op25, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            op25.productSn.setText(text);
            // The listeners are called directly on the event thread instead of posting the event,
            // so the panel handles Enter before invokeAndWait returns.
            KeyEvent enter = new KeyEvent(op25.productSn, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener l : op25.productSn.getKeyListeners()) {
                l.keyPressed(enter);
            }
        });
    }

    /**
     * Wraps the checked exception from bit so it can be used inside waitFor conditions.
     */
    static boolean bitQuiet(String address) {
        try {
            return bit(address);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
