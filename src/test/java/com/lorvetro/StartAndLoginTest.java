/*
 * Checks start-up and login against the shared test line. It covers the state TestLine recorded at
 * start, the error texts of password and badge login, switching users, the main window layout and
 * close prompt, and behaviour while the test MES server is stopped. answer runs an action and
 * returns the text of the message dialog it raises, optionally choosing a button and an input.
 */
package com.lorvetro;

import static com.lorvetro.TestLine.answer;
import static com.lorvetro.TestLine.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvetro.ui.LoginFarme;
import com.lorvetro.ui.MesClient;
import com.lorvetro.util.JdbcUtils;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartAndLoginTest {

    @BeforeAll
    static void start() throws Exception {
        TestLine.start();
    }

    @Test
    void firstStartOverNewDatabaseShowsLoginAndRunsClock() throws Exception {
        // Flags captured by TestLine at start: the login window appeared and the main frame stayed
        // hidden.
        assertTrue(TestLine.loginShownAtStart);
        assertTrue(TestLine.frameHiddenAtStart);
        // the panels stored their state in the new SQLite file
        assertNotNull(JdbcUtils.getCache("cache_OP010A"));
        // The heartbeat menu shows a clock, so changed text proves its timer is running.
        String time = MesClient.heart_beat_menu.getText();
        waitFor(() -> !MesClient.heart_beat_menu.getText().equals(time));
        assertNotNull(MesClient.upParamsTimer);
    }

    @Test
    void loginMessages() throws Exception {
        assertEquals("用户名或密码不能为空", answer(() -> {
            LoginFarme.userNameTxt.setText("system");
            LoginFarme.userPasswordTxt.setText("");
            // An empty password gives the empty-field message.
            LoginFarme.login();
        }));
        assertEquals("登录失败,用户名或密码错误", answer(() -> {
            LoginFarme.userPasswordTxt.setText("wrong");
            LoginFarme.login();
        }));
        assertEquals("您无权登录该工位", answer(() -> {
            // lisi has a valid password but no right to this station.
            LoginFarme.userNameTxt.setText("lisi");
            LoginFarme.userPasswordTxt.setText("123456");
            LoginFarme.login();
        }));
        // OK with an empty badge input returns the prompt; the no-op answer on the next line
        // collects the dialog raised after this empty scan.
        assertEquals("请扫码工牌二维码", answer(LoginFarme::scanLogin, JOptionPane.OK_OPTION, ""));
        assertEquals("扫码内容错误", answer(() -> { }));
    }

    @Test
    void badgeThenPasswordLoginOpenMainWindow() throws Exception {
        // Badge B10002 logs in user 10002 with mes_auth 1; a password login by system then
        // switches to 10001 with mes_auth 2.
        answer(LoginFarme::scanLogin, JOptionPane.OK_OPTION, "B10002");
        waitFor(() -> MesClient.user_menu.getText().equals("10002") && MesClient.mesClientFrame.isVisible());
        assertEquals(1, MesClient.mes_auth);
        TestLine.login("system", "admin123");
        waitFor(() -> MesClient.user_menu.getText().equals("10001"));
        assertEquals(2, MesClient.mes_auth);
        assertEquals(1, MesClient.isLogin);
    }

    @Test
    void mainWindowTabsStatusBarAndCloseConfirmation() throws Exception {
        TestLine.loggedIn();
        // Five tabs, with the work records last.
        assertEquals(5, MesClient.tabbedPane.getTabCount());
        assertEquals("工作记录", MesClient.tabbedPane.getTitleAt(4));
        assertEquals("OP010A", MesClient.workJPanelOP10A.oprno + MesClient.workJPanelOP10A.pos);
        assertEquals("OP020B", MesClient.workJPanelOP20C.oprno + MesClient.workJPanelOP20C.pos);
        assertEquals("退出", MesClient.mesClientFrame.getJMenuBar().getMenu(0).getItem(0).getText());
        assertTrue(MesClient.status_menu.isShowing());
        // Answering NO to the close confirmation must leave the frame open.
        assertEquals("确定要关闭窗口吗？", answer(() -> MesClient.mesClientFrame.dispatchEvent(
                new WindowEvent(MesClient.mesClientFrame, WindowEvent.WINDOW_CLOSING)), JOptionPane.NO_OPTION, null));
        assertTrue(MesClient.mesClientFrame.isVisible());
    }

    @Test
    void stoppedMesServer() throws Exception {
        TestLine.loggedIn();
        // With the test MES server stopped, both login and station calls fail at the HTTP level
        // and show their own messages.
        TestLine.call(TestLine.mes, "stop");
        try {
            assertEquals("登录异常,请检查网络或联系网络管理员", answer(() -> {
                LoginFarme.userNameTxt.setText("system");
                LoginFarme.userPasswordTxt.setText("admin123");
                LoginFarme.login();
            }));
            // a station's MES call then asks for a retry
            StationCycleTest.enter(MesClient.workJPanelOP25A, "SN00000000000000001");
            assertEquals("请求失败，请重试", MesClient.workJPanelOP25A.status_menu.getText());
        } finally {
            // Restarts MES, resets isLogin so loggedIn logs in again, and clears OP25, so later
            // tests find a logged-in client and an empty panel.
            TestLine.startMes();
            MesClient.isLogin = 0;
            TestLine.loggedIn();
            EventQueue.invokeAndWait(MesClient.workJPanelOP25A::resetScanA);
        }
    }
}
