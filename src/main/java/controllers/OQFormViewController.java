/*
 * Presents a list of OQPrompt definitions as an HTML form inside a WebView and collects the
 * answers. onCreateView builds the web view and calls refreshDataSource. That method watches each
 * prompt's legal value source and calls setupForm only once none of them is still loading;
 * onDataSourceUpdated finishes the wait otherwise. setupForm picks each prompt's starting value
 * from a saved setting, a macro-resolved default, the focus record or the type default, then
 * renders the page. The page's script sends the inputs as a JSON string through OQBridge.
 * processDone merges that JSON over inputValues into outputValues and posts done(), which checks
 * required prompts, persists values and dismisses. onDestroyView then reports a save or a cancel
 * with outputValues.
 */
package controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dataType.OQDataType;
import dataType.OQDataTypeHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import model.OQPlistSource;

import org.json.JSONObject;

import platform.OQApp;
import platform.OQConfigManager;
import platform.OQDataStore;
import platform.OQJsonHelper;
import platform.OQLog;
import platform.OQMacroManager;
import platform.OQPrompt;
import platform.OQStyle;
import platform.OQUtil;
import platform.OQWebBridge;

public class OQFormViewController extends OQViewController implements OQMacroManager.OQPromptContext, OQDataStore.OQOnDataSourceUpdatedListener {
    public boolean autoDisplay;
    /**
     * Ids of legal value sources that are still loading. The form is built only when this list is
     * empty. Entries are keyed by source id alone; the share key is not part of the key.
     */
    private ArrayList<String> loadingDataSources = new ArrayList<String>();

    /**
     * Maps a prompt uid to a key path in the focus record. It is used when that prompt's default
     * value is empty.
     */
    public Hashtable<String, String> keyPaths = new Hashtable<String, String>();

    public ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>();

    public String styleId = null;
    public String promptStyleId = "prompt";
    public String inputStyleId = "edit";
    public String valueStyleId = "value";
    public String backgroundStyleId = null;

    public String requiredGlyph = "*";

    /**
     * Uids of the prompts that got a value and were rendered, in prompt order. formComplete and
     * processForm walk this list, looking each prompt up in inputPrompts.
     */
    public ArrayList<String> inputPromptIds = new ArrayList<String>();
    public Hashtable<String, OQPrompt> inputPrompts = new Hashtable<String, OQPrompt>();

    /**
     * Starts as a copy of inputValues, overlaid with the values the page submitted. These values
     * are persisted on Done and reported from onDestroyView.
     */
    public Hashtable<String, Object> outputValues = new Hashtable<String, Object>();
    /**
     * The starting value for each prompt uid, including prompts that were not shown. It is also
     * exposed as the prompt context.
     */
    public Hashtable<String, Object> inputValues = new Hashtable<String, Object>();


    public Hashtable<String, OQStyle> promptStyles;

    public OQStyle glyphStyle, inputStyle, promptStyle, valueStyle;

    // Set when the form is completed with Done
    public boolean doneTapped;

    Object delegate;

    /**
     * Created in onCreateView. refreshDataSource and onDataSourceUpdated pass it to setupForm,
     * which loads the page into it.
     */
    private WebView wv;

    /*
    * Builds the content view holding the form's web view.
    * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.willLoadView();

        LinearLayout containerLayout = new LinearLayout(this.getActivity());
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Wrap controller in ActionBar, container and Alert dialog
        RelativeLayout contentLayout = super.standardContentView(containerLayout);

        // The web view is added to containerLayout after that layout has been wrapped, so it
        // appears inside the standard content view.
        this.wv = setupWebView();
        containerLayout.addView(wv);

        // Builds the form now, or later once every legal value source has finished loading.
        this.refreshDataSource();

        return contentLayout;
    }

    /*
    * Watches the prompts' legal value sources and builds the form once none of them is loading.
    * */
    @Override public void refreshDataSource() {
        super.refreshDataSource();
        Object promptSource = null;
        OQPrompt prompt;
        for ( int p = 0; p < this.prompts.size(); p++ ) {
            prompt =  this.prompts.get(p);

            // Only prompts with a legal value source affect the loading wait.
            if ( prompt.legalValueSourceId != null ) {
                // Added before the loading check and removed again if the source is ready. A
                // source shared by two prompts is listed once, as its update comes once.
                if ( !this.loadingDataSources.contains(prompt.legalValueSourceId) ) {
                    this.loadingDataSources.add(prompt.legalValueSourceId);
                }
                // Every legal value source is expected to be an OQPlistSource, as the cast below
                // assumes.
                promptSource = OQApp.dataStore().getSource(prompt.legalValueSourceId, prompt.legalValueShareKey);

                // Registers before checking isLoading, so an update that arrives later still
                // reaches onDataSourceUpdated. Sources that are already ready are registered too.
                OQApp.dataStore().notifyWhenDataSourceUpdated(this, prompt.legalValueSourceId, prompt.legalValueShareKey);

                if (((OQPlistSource) promptSource).isLoading) {
                    if (!this.isActivityIndicatorShowing()) {
                        this.showActivityIndicator();
                    }
                }
                else {
                    this.loadingDataSources.remove(prompt.legalValueSourceId);
                }
            }
        }

        // If prompts P1 and P2 use source A and A is loading, the list ends as ["A"] and the form
        // waits for A's update. If no prompt has a source, the list stays empty and the form is
        // built at once.
        if ( this.loadingDataSources.isEmpty() ) {
            this.hideActivityIndicator();
            setupForm(wv);
        }
    }


    /*
    * Creates the web view that shows the form, with JavaScript and the OQBridge interface enabled.
    * */
    private WebView setupWebView(){
        WebView wv;

        wv = new WebView(this.getActivity());


        // The id is looked up by resource name rather than a generated R constant.
        wv.setId(OQUtil.resourceIdFromName("form_view_controller", "id"));
        wv.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // JavaScript must be on for submitForm to run and call OQBridge.sendString.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new OQWebBridge(OQApp.mainActivity().getApplicationContext()), "OQBridge");

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Alerts use the default WebChromeClient handling.
                return super.onJsAlert(view, url, message, result);
            }
        });

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                OQLog.logInfo("shouldOverride");
                // Returning true means the WebView loads no link that the form page tries to open;
                // the navigation is only logged.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int code, String error, String failingUri) {
                // Load errors are only logged, and the page stays as it is.
                OQLog.logWarning("Error load form controller web view: %d - %s", code, error);
            }
        });

        return wv;
    }

    @Override
    public void onDestroyView() {

        // A Done that passed formComplete sets doneTapped, so any other way of leaving, including
        // cancel(), is reported as a cancel along with whatever outputValues hold at that time.
        if ( this.doneTapped ) {
            OQApp.actionManager().userDidSaveForm(this.outputValues);
        }
        else {
            OQApp.actionManager().userDidCancelForm(this.outputValues);
        }

        super.onDestroyView();
    }

    private void setupForm(WebView wv) {
        ArrayList<String> infoValues = new ArrayList<String>();

        OQPrompt prompt = null;

        int counter = 0;
        // counter advances for every prompt, so a blank uid on the third prompt becomes
        // "oqprompt2" even when earlier prompts kept their own uids.
        for ( int p = 0; p < this.prompts.size(); p++ ) {
            prompt =  this.prompts.get(p);
            if ( OQUtil.stringIsEmpty(prompt.uid) ) {
                prompt.uid =  "oqprompt" + counter;
            }
            counter++;
        }

        // The focus record supplies macro context for default values and the source for keyPaths
        // lookups.
        Object record = this.focusDataSource();
        if ( this.autoDisplay && record != null && this.keyPaths.size() > 0 ) {
            OQLog.logNotYetImplemented("OQFormView autoDisplay");

        }

        // Reset form values
        this.doneTapped = false;
        this.inputPromptIds.clear();
        this.inputPromptIds.clear();
        this.inputValues.clear();
        this.outputValues.clear();

        // Add each prompt
        OQMacroManager macroManager = OQApp.macroManager();
        OQConfigManager configManager = OQApp.configManager();


        prompt = null;
        for ( int p = 0; p < this.prompts.size(); p++ ) {
            prompt =  this.prompts.get(p);

            Object savedValue = null;
            Object value  = null;

            // A saved value is looked up only for prompts that have a persistKey.
            if ( !OQUtil.stringIsEmpty(prompt.persistKey) ) {
                savedValue = configManager.getSettingValueForKey(prompt.persistKey, prompt.persistShared);
            }

            // A prompt with a saved value and PromptOnEmpty mode is not rendered. For example,
            // with "42" stored, no input is shown and inputValues still gets "42" through the else
            // branch.
            if ( savedValue == null || prompt.persistMode != OQPrompt.PromptPersistMode.PromptOnEmpty ) {

                OQDataType dataType = OQDataTypeHelper.sharedInstance().getDataTypeForFormat(prompt.format);

                if ( savedValue != null ) {
                    value = savedValue;
                }
                else {
                    value = prompt.defaultValue;
                    // A non-empty string default goes through the macro manager with the focus
                    // record as context.
                    if ( !OQDataTypeHelper.sharedInstance().objectIsEmptyAtKeyPath(value, null)) {
                        if ( value instanceof String ) {
                            value = macroManager.resolveMacro((String)value, record, null);
                            if ( value == null && dataType != OQDataType.Text ) {
                                value = OQDataTypeHelper.sharedInstance().objectFromString((String)value, dataType);
                            }
                        }
                    }
                    // Default value is empty. Try to obtain it from the record.
                    else if ( record != null ) {
                        // An empty default falls back to the record's value at this prompt's key
                        // path, if one is mapped.
                        String keyPath = this.keyPaths.get(prompt.uid);

                        if ( ! OQUtil.stringIsEmpty(keyPath) ) {
                            Object obj = OQDataTypeHelper.sharedInstance().getTypedPathObjectFromObject(OQDataType.Unknown, null, record, keyPath);
                            if ( obj != null ) {
                                value = obj;

                            }
                        }

                    }
                    // fi value == nil
                }
                // fi saved value

                // Use default value
                if ( value == null ) {
                    // Still null means the data type's own default for the prompt's format is
                    // used.
                    value = OQDataTypeHelper.sharedInstance().getDefaultValueForType(dataType, prompt.format);
                }
                // fi value == nil



                if ( value != null ) {
                    String html = "";

                    this.inputPromptIds.add(prompt.uid);
                    this.inputPrompts.put(prompt.uid, prompt);

                    // When OQUtil returns non-empty markup for this prompt, that markup replaces
                    // the generic input built below.
                    html = OQUtil.oqHardwirePromptHTML(prompt, value, this.itemContext(), this.fieldContext());

                    if (!html.isEmpty()) {
                        infoValues.add(html);
                        continue;
                    }
                    else {

                        if ( !OQUtil.stringIsEmpty(prompt.prompt) ) {
                            html = html + prompt.prompt  + "<br />";
                        }

                        // Prompts with legal or suggested values get only a notice and no input
                        // element, so the page submits nothing for them and their initial value
                        // carries through processDone.
                        if ( prompt.legalValues != null && prompt.legalValues.size() > 0 ) {
                            html = html + "<small><b>NOT SUPPORTED</b></small>";
                        }
                        else if ( prompt.suggestedValues != null && prompt.suggestedValues.size() > 0 ) {
                            html = html + "<small><b>NOT SUPPORTED</b></small>";
                        }
                        else {

                            String accessibilityLabel = prompt.descriptiveLabel;
                            if ( !OQUtil.stringIsEmpty(accessibilityLabel)) {
                                accessibilityLabel = OQApp.macroManager().resolveMacro(accessibilityLabel, this.itemContext(), this.fieldContext());
                            }



                            // Add an aria-label only when a label is set
                            if ( OQUtil.stringIsEmpty(accessibilityLabel)) {
                                html = html + "<input class=\"prompt\" id=\"" + prompt.uid + "\" type=\"text\"";
                            }
                            else {
                                // The label is HTML-encoded so quotes in it cannot break the
                                // attribute.
                                html = html + "<input class=\"prompt\" id=\"" + prompt.uid + "\" aria-label=\"" + TextUtils.htmlEncode(accessibilityLabel) + "\" type=\"text\"";
                            }



                            // The uid becomes the element id and the class is "prompt". submitForm
                            // keys its JSON by this id and collects only elements whose class is
                            // exactly "prompt".
                            html = html + " value=\"" + TextUtils.htmlEncode(value.toString()) + "\"";

                            // readonly and required are written as attributes. The DONE control is
                            // a plain button, not a submit, so browser validation of required does
                            // not run; formComplete does that check.
                            if ( prompt.readonly ) {
                                html = html + " readonly";
                            }

                            if ( prompt.required ) {
                                html = html + " required";
                            }

                            html = html + "><br/>\n";

                            // Set Place holder
                            if (!OQUtil.stringIsEmpty(prompt.placeholder)) {
                                // The placeholder is shown as grey text below the field, not as
                                // the input's placeholder attribute.
                                html = html + "<small><span style=\"color: gray;\">" + TextUtils.htmlEncode(prompt.placeholder) + "</span></small><br />";
                            }

                            html = html + "<br/>\n";
                        }

                        infoValues.add(html);

                    }


                }
            }
            else {
                value = savedValue;
            }

            // inputValues gets every prompt's non-null value, whether it was rendered or filled
            // silently from a saved setting.
            if ( value != null ) {
                this.inputValues.put(prompt.uid, value);
            }

        }

        // The viewport meta fixes the page at device width and disables zooming.
        String page = "<html><head>" +
                "<meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />"+
                "<style type='text/css'>";

                page = page + "form{ margin: 6% 10%; }" +
                "input[type=number],input[type=text]{margin-bottom: 20px;margin-top: 10px;width:100%;padding: 15px;border-radius:5px;border:1px solid #7ac9b7;}" +
                 "select {margin-bottom: 20px;margin-top: 10px;width:100%;padding: 15px;border-radius:2px;border:1px solid #7ac9b7;}" +
                 "input[type=button]{height: 36px; color: #fff; text-decoration: none; margin-top: 20px; width:100%; padding: 0 2rem; letter-spacing: .5px border-radius:2px; border: none; background-color: #3F51B5; font-size:15px; box-shadow: 0 2px 5px 0 rgba(0,0,0,0.16),0 2px 10px 0 rgba(0,0,0,0.12);"+
                "</style>" +
                "</head>"+
                "<body style='background-color:#ffffff'>" +
                "<form id=\"myForm\" name=\"formExample1\" method=\"get\">\n";


        // Prompt markup is appended in prompt order.
        for (String ln : infoValues) {
            page += ln;
        }



        String buttonIn = " <input type=\"button\" value=\"DONE\" onClick=\"submitForm()\" />";
        // For inputs oqprompt0="a" and oqprompt1="b", the script builds '{ "oqprompt0": "a",
        // "oqprompt1": "b" }'. Each element adds a pair with a trailing comma, the last comma is
        // dropped, and the result is wrapped in braces. JSON.stringify escapes the values.
        String tail = "<script type=\"text/javascript\"> "+
                        "function submitForm()\n" +
                        " {\n"+
                        "var x = document.getElementById(\"myForm\");\n"+
                        "var txt = \"\";\n"+
                        "var typ;\n" +
                        "var eid;\n"+
                        "var prompts = '';\n" +
                        "var i;\n" +
                        "for (i = 0; i < x.length; i++) {\n" +
                        "    eid = \"foo\";\n" +
                        "    typ = x.elements[i].className;\n" +
                        "    if (typ.localeCompare(\"prompt\") == 0){\n       prompts = prompts + ' ' + JSON.stringify(x.elements[i].id) + ': ' + JSON.stringify(x.elements[i].value) + \",\";" +
                        "    }\n" +
                        "}\n"+
                        "    if (prompts.length > 0)        prompts = prompts.substring(0, prompts.length - 1);" +
                        "prompts = \"{\" + prompts + \" }\";\n"+
                        "OQBridge.sendString(prompts);\n"+
                        "}\n"+"</script>" +
                        "</form>";

        page +=  buttonIn +tail;
        page += "</body></html>";

        // The page is loaded as an inline UTF-8 string with no base URL.
        wv.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);

    }

    /**
     * Expects the JSON string that submitForm builds. An empty message leaves outputValues empty,
     * so any required prompt then fails formComplete.
     */
    public void processDone(String message) {
        this.outputValues.clear();

        if ( !OQUtil.stringIsEmpty(message) ) {
            try {
                // inputValues are copied first, so prompts the page does not submit keep their
                // starting values and submitted values override the rest. If parsing fails, only
                // these copies remain.
                this.outputValues.putAll(this.inputValues);

                JSONObject json = new JSONObject(message);

                // The cast assumes OQJsonHelper.fromJson turns a JSON object into a Hashtable.
                Hashtable<String,Object> newResult = (Hashtable<String,Object>) OQJsonHelper.fromJson(json);

                if ( newResult != null ) {

                    // merge new values with input values
                    Set keys = newResult.keySet();
                    for (Iterator i = keys.iterator(); i.hasNext();) {
                        String prompt_id = (String) i.next();
                        Object value  = newResult.get(prompt_id);
                        this.outputValues.put(prompt_id, value);
                    }
                }
            }
            catch ( Exception ex ) {
                OQLog.logException(ex);
            }
        }

        final OQFormViewController self = this;

        // Run done() on the main thread
        Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                self.done();
            }
        };
        mainHandler.post(myRunnable);

    }
    @Override
    public void done() {
        // Check for required field
        boolean formComplete = this.formComplete();
        // On a missing required value the alert is shown and the form stays open with the entered
        // values intact.
        if ( !formComplete) {

            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(OQUtil.localizedString("errValuesRequired"))
                    .setCancelable(false)
                    .setTitle(OQUtil.localizedString("strAlert"))
                    .setPositiveButton(OQUtil.localizedString("strOK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // Values are persisted and doneTapped is set before dismissing, so onDestroyView, which
        // reads doneTapped, reports a save.
        this.processForm();
        this.doneTapped = true;
        // Dismiss

        ((OQMainActivity)OQApp.activity()).dismissModalController();
    }

    @Override
    public void cancel() {
        ((OQMainActivity)OQApp.activity()).dismissModalController();
    }

    /**
     * Checks only rendered prompts that are required and not read-only. A value missing from
     * outputValues, or an empty one, fails the check.
     */
    private boolean formComplete() {
        for ( String key : this.inputPromptIds ) {
            OQPrompt prompt = this.inputPrompts.get(key);
            if ( ! prompt.readonly  && prompt.required ) {

                Object value = this.outputValues.get(key);
                if ( value == null ) {
                    return false;
                }
                // trap different types
                OQDataType dataType = OQApp.dataTypeHelper().getDataTypeForFormat(prompt.format);

                // make sure the value isn't empty
                if ( OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(value, null) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Saves each rendered prompt's output value under its persistKey. A prompt absent from
     * outputValues is saved as null.
     */
    private  void processForm() {
        OQConfigManager configManager = OQApp.configManager();
        Object inputVal = null;
        for ( String key : this.inputPromptIds ) {
            OQPrompt prompt = this.inputPrompts.get(key);
            inputVal = this.outputValues.get(key);
            if ( !OQUtil.stringIsEmpty(prompt.persistKey) ) {
                configManager.saveSettingValue(inputVal, prompt.persistKey, prompt.persistShared, false);
            }
        }

    }


    // form view data context, which contains initial values
    @Override
    public Hashtable<String,Object> promptContext() {
        // Returns the live inputValues table, which setupForm clears and refills on every build.
        return this.inputValues;
    }
    @Override
    public void onDataSourceUpdated(String dataSourceId, String shareKey) {
        // If still waiting on this data source
        if ( this.loadingDataSources.contains(dataSourceId)) {
            this.loadingDataSources.remove(dataSourceId);

            // If not waiting for any more then show
            if ( this.loadingDataSources.isEmpty() ) {
                this.hideActivityIndicator();
                setupForm(wv);
            }
        }
    }

}
