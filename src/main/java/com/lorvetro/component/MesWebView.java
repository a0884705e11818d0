/*
 * Embeds a web page in a Swing panel and exposes Java objects to its scripts. The view is built on
 * the JavaFX thread, and after a successful load CallFromJs is placed at window.apps and
 * System.out at window.sout.
 */
package com.lorvetro.component;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MesWebView extends JFXPanel{
    public static final Logger log= LoggerFactory.getLogger(MesWebView.class);
    /**
     * Static, so all instances share one engine and the last one built wins; it stays null until
     * the FX task has run, so reloadWeb needs that task done.
     */
    public static WebEngine engine = null;
    public MesWebView(String url){
        Platform.runLater(() -> {
            final WebView webView = new WebView();
            this.setScene(new Scene(webView));
            log.info(url);
            engine = webView.getEngine();
            CallFromJs bridge = new CallFromJs();
            // Fires on every successful load, including one from reloadWeb, so the script members
            // are set again each time.
            engine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    JSObject window = (JSObject) engine.executeScript("window");
                    window.setMember("apps", bridge);
                    window.setMember("sout", System.out);
                }
            });
            engine.load(url);
        });
    }
    public void reloadWeb(){
        engine.reload();
    }
}
