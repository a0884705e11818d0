/*
 * Shows the login window and authenticates an operator against the MES server, either with a typed
 * user name and password or with a scanned badge code. Both paths build an HTTP request from
 * MesClient.mes_server_ip on port 8980 and treat a reply of the literal text false as a network
 * failure. They then parse the JSON reply and, when its result is true, hand it to
 * checkUserAuthority. That method stores the session ID in MesClient and asks the server whether
 * the user may work at the configured station and line; if so, it hides the welcome window, shows
 * the main frame and loads warehouse data.
 */
package com.lorvetro.ui;

import com.alibaba.fastjson2.JSONObject;
import com.lorvetro.util.Base64Utils;
import com.lorvetro.util.HttpUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses absolute positioning throughout, so moving or resizing any control means editing its
 * setBounds numbers.
 */
public class LoginFarme extends JFrame {
    public static final Logger log = LoggerFactory.getLogger(LoginFarme.class);//日志工具类
    /**
     * The labels and buttons are static fields, created once when the class loads and shared by
     * every instance.
     */
    static JLabel userNameLabel = new JLabel("<html><body>用户名:</body></html>", JLabel.LEFT);
    static JLabel userPasswordLabel = new JLabel("<html><body>密码:</body></html>", JLabel.LEFT);
    /**
     * Static so the static login methods can read them; they stay null until the constructor runs,
     * so a LoginFarme must exist before login() or scanLogin() is called.
     */
    public static JTextField userNameTxt;
    public static JPasswordField userPasswordTxt;
    static JButton loginButton = new JButton("用户密码登录");
    static JButton scanLoginButton = new JButton("扫  码  登  录");

    public LoginFarme() {
        setTitle("MES系统客户端：" + "OP10-OP30");
        ImageIcon bg = new ImageIcon(MesClient.class.getResource("/background.png"));

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JLabel imgLabel = new JLabel(bg);
        // The lowest layer of the layered pane keeps the background label behind the content pane,
        // which is made transparent further down so the image shows through.
        this.getLayeredPane().add(imgLabel, new Integer(Integer.MIN_VALUE));
        imgLabel.setBounds(0, 0, bg.getIconWidth(), bg.getIconHeight());

        Container contentPane = this.getContentPane();
        contentPane.setLayout(null);

        JPanel welcomePanel = new JPanel();

        welcomePanel.setLayout(null);
        // These panel bounds are relative to the content pane, and the child bounds below are
        // relative to this panel.
        welcomePanel.setBounds(30, 330, 890, 300);
        welcomePanel.setOpaque(false);//设置透明
        contentPane.add(welcomePanel);

        userNameLabel.setBounds(300, 100, 120, 40);
        userNameLabel.setFont(new java.awt.Font("Dialog", 1, 16));
        userPasswordLabel.setBounds(300, 150, 120, 40);
        userPasswordLabel.setFont(new java.awt.Font("Dialog", 1, 16));

        userNameTxt = new JTextField(20);
        userNameTxt.setText("system");
        userNameTxt.setBounds(400, 105, 150, 30);
        userPasswordTxt = new JPasswordField(20);
        userPasswordTxt.setBounds(400, 155, 150, 30);
        userPasswordTxt.setText("<PASSWORD>");

        loginButton.setFont(new java.awt.Font("Dialog", 1, 16));
        loginButton.setBounds(300, 200, 255, 40);
        loginButton.setIcon(new ImageIcon(MesClient.class.getResource("/bg/user.png")));
        scanLoginButton.setFont(new java.awt.Font("Dialog", 1, 16));
        scanLoginButton.setBounds(300, 250, 255, 40);
        scanLoginButton.setIcon((new ImageIcon(MesClient.class.getResource("/bg/scan_barcode.png"))));

        welcomePanel.add(userNameLabel);
        welcomePanel.add(userPasswordLabel);
        welcomePanel.add(userNameTxt);
        welcomePanel.add(userPasswordTxt);
        welcomePanel.add(loginButton);
        welcomePanel.add(scanLoginButton);

        //按钮事件监听
        loginButton.addActionListener(new ActionListener() {
            // Both handlers run the HTTP calls on the Swing event thread, so the window does not
            // respond until the server replies.
            public void actionPerformed(ActionEvent e) {
                login();
            }
        });

        scanLoginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scanLogin();
            }
        });

        //透明
        ((JPanel) contentPane).setOpaque(false);
        setResizable(false);                                                                                    // 设置界面不可缩放
        setIconImage(Toolkit.getDefaultToolkit().getImage(MesClient.class.getResource("/bg/logo.png")));         // 设置图标

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();                                    // 获取屏幕的尺寸
        int width = 902;                                                                                                // 主界面窗口宽度
        int height = 678;
        // For a 1920 by 1080 screen, x is (1920 - 902) / 2 = 509 and y is 402 / 2 - 402 / 4 = 201
        // - 100 = 101, a quarter of the spare height from the top rather than half.
        this.setBounds((d.width - width) / 2, (d.height - height) / 2 - (d.height - height) / 4, width, height); // 设置窗口位置居中偏上
        this.setVisible(true);
    }

    // 登录
    public static void login() {
        // An empty user name or password skips the server call entirely and shows the empty-input
        // message.
        String user_str = userNameTxt.getText();                             // 用户名
        String password_str = userPasswordTxt.getText();                     // 密码
        //验证用户名和密码是否正确
        if (!(user_str.equalsIgnoreCase("")) && !(password_str.equalsIgnoreCase(""))) {
            String username = Base64Utils.getBase64(user_str);
            String password = Base64Utils.getBase64(password_str);

            // Only the encoded user name is logged, not the password.
            log.info("&username=" + username);
            String url = "http://" + MesClient.mes_server_ip + ":8980" + "/js/a/login?__ajax=json&validCode=&__sid=";
            // Base64 output can contain +, / and =, so URL-encoding keeps both values intact
            // inside the form body.
            String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
            String loginResult = HttpUtils.sendForm(url, form);//登录用户名，密码放在请求体中，不进URL
            // A reply of exactly false, in any case, is treated as a network failure and stops
            // here before JSON parsing.
            if(loginResult.equalsIgnoreCase("false")) {
                JOptionPane.showMessageDialog(MesClient.mesClientFrame, "登录异常,请检查网络或联系网络管理员", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JSONObject retObj = JSONObject.parseObject(loginResult);
            // Success needs a result field whose text is true in any case; a missing field or any
            // other value is reported as wrong credentials.
            if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                checkUserAuthority(retObj);                                             //验证用户的工位权限
            } else {
                JOptionPane.showMessageDialog(MesClient.mesClientFrame,"登录失败,用户名或密码错误", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MesClient.mesClientFrame, "用户名或密码不能为空", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // 扫码登录
    public static void scanLogin() {
        // showInputDialog returns null when cancelled, which falls into the error branch below
        // just like an empty scan.
        String scanContent = JOptionPane.showInputDialog(null, "请扫码工牌二维码");          // 输入框
        log.info("scanContent=" + scanContent);
        if (scanContent != null && !scanContent.equalsIgnoreCase("")) {
            // 以扫码内容作为用户名登录
            String url = "http://" + MesClient.mes_server_ip + ":8980" + "/js/a/mes/mesLogin/login?__login=true&__ajax=json&username=" + scanContent;
            // The scanned text is sent as the username query parameter of a GET request with no
            // password, so the server alone decides whether it maps to a user.
            String loginResult = HttpUtils.sendRequest(url);
            log.info("loginResult=" + loginResult);

            if(loginResult.equalsIgnoreCase("false")) {
                JOptionPane.showMessageDialog(MesClient.mesClientFrame, "登录异常,请检查网络或联系网络管理员", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // From here the reply is handled the same way as in login(), so a change to one path
            // likely belongs in the other.
            JSONObject retObj = JSONObject.parseObject(loginResult);
            if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                checkUserAuthority(retObj);
            } else {
                JOptionPane.showMessageDialog(MesClient.mesClientFrame, "登录失败,用户名或密码错误", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MesClient.mesClientFrame, "扫码内容错误", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // 用户权限校验
    public static void checkUserAuthority(JSONObject retObj) {
        // Expects the login reply to carry a user object with an id and a sessionid. The session
        // ID is written to MesClient before it is checked, so an empty one still replaces any
        // earlier value.
        JSONObject userObj = JSONObject.parseObject(retObj.get("user").toString());
        String user_id = userObj.getString("id").toString();                // 用户ID
        MesClient.sessionid = retObj.get("sessionid").toString();           // 会话ID

        if (MesClient.sessionid != null && !MesClient.sessionid.equalsIgnoreCase("")) {
            // Permission is asked for the configured station (oprno) and line serial,
            // authenticated by appending the new session ID as __sid.
            String url_authority = "http://" + MesClient.mes_server_ip + ":8980" + "/js/a/mes/mesLineProcess/userAuth?__ajax=json&type=0&__sid=" + MesClient.sessionid + "&oprno=" + MesClient.mes_gw + "&lineSn=" + MesClient.mes_line_sn;
            String authorityResult = HttpUtils.sendRequest(url_authority);//验证工位权限
            log.info("authorityResult=" + authorityResult);
            if(authorityResult.equalsIgnoreCase("false")) {
                JOptionPane.showMessageDialog(MesClient.mesClientFrame, "登录异常,请检查网络或联系网络管理员", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JSONObject authorityObj = JSONObject.parseObject(authorityResult);
            // A result other than true ends here silently, with no dialog.
            if (authorityObj.get("result") != null && authorityObj.get("result").toString().equalsIgnoreCase("true")) {
                JSONObject authObj = JSONObject.parseObject(authorityObj.get("data").toString());
                // Integer.parseInt throws NumberFormatException if auth is missing or not numeric.
                MesClient.mes_auth = Integer.parseInt(authObj.getString("auth"));

                // auth 0 denies the station, while 1 and 2 both log in with the same effect. Any
                // other value does nothing and shows no message.
                if (MesClient.mes_auth == 0) {
                    JOptionPane.showMessageDialog(MesClient.mesClientFrame, "您无权登录该工位", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
                } else if (MesClient.mes_auth == 1 || MesClient.mes_auth == 2) {
                    MesClient.isLogin = 1;                                  // 登录标识,1:已登录
                    MesClient.user_menu.setText(user_id);
                    MesClient.welcomeWin.setVisible(false);
                    MesClient.mesClientFrame.setVisible(true);
                    MesClient.initWarehouseData();
                }
            }
        } else {
            // Reached when the session ID is empty, and worded the same as a credential failure.
            JOptionPane.showMessageDialog(MesClient.mesClientFrame, "登录失败,用户名或密码错误", "提示窗口", JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
