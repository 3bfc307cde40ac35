/*
 * Exposes one plugin method that hands the page shown in the bridge's WebView to the system print
 * service as a named print job, and answers the web app's call with success or PRINT_FAILED.
 */
package ru.seltarel.app;

import android.content.Context;
import android.print.PrintManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints the page the web app shows through the system print service.
 */
@CapacitorPlugin(name = "SeltarelPrint")
public class PrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        // The job name comes from the call's name option; a call with {} gets the app_name string
        // resource, so every job has a title.
        String jobName = call.getString("name", getContext().getString(R.string.app_name));
        // WebView methods must run on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                printManager.print(jobName, getBridge().getWebView().createPrintDocumentAdapter(jobName), null);
                // The call resolves as soon as print returns, so the web app learns that the job
                // was handed over, not whether printing finished.
                call.resolve();
            } catch (Exception error) {
                // Any exception, including a null print manager, ends the call as PRINT_FAILED.
                call.reject("PRINT_FAILED");
            }
        });
    }
}
