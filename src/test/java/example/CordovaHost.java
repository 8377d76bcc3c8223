package example;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

// The host's part of the Cordova app, for the example and the tests: reads the app's config.xml
// with Cordova's ConfigXmlParser, builds Cordova's PluginManager from its entries and sends each
// call through PluginManager.exec, as the JavaScript bridge does. Only the web view is faked:
// it keeps the results that the plugins send.
public class CordovaHost {
    /**
     * Answers are keyed by callback id and kept until exec takes them.
     */
    private final Map<String, PluginResult> results = new HashMap<>();
    private final PluginManager pluginManager;
    private int lastCallbackId;

    public CordovaHost() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        try (Reader reader = new FileReader("src/main/res/xml/config.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        // Only sendPluginResult and getPreferences do anything. Every other web view method
        // returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        // args[0] is the result and args[1] the callback id.
                        results.put((String) args[1], (PluginResult) args[0]);
                    }
                    return method.getName().equals("getPreferences") ? config.getPreferences() : null;
                });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(new AppCompatActivity()),
                config.getPluginEntries());
        pluginManager.init();
    }

    // Serves the service with the given plugin object in place of the class that config.xml names.
    public void addService(String service, CordovaPlugin plugin) {
        pluginManager.addService(new PluginEntry(service, plugin));
    }

    // Sends one call of the app's JavaScript and gives the plugin's answer, or null if none came.
    public PluginResult exec(String service, String action, JSONArray args) {
        // The counter makes each callback id unique, for example CordovaSHealthPlugin1, so answers
        // of different calls cannot mix.
        String callbackId = service + ++lastCallbackId;
        pluginManager.exec(service, action, callbackId, args.toString());
        // An answer sent after exec returns stays in the map but is never given.
        return results.remove(callbackId);
    }
}
