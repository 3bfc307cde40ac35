/*
 * Tests the microphone plugin's Capacitor permission methods and the print plugin through the
 * bridge, answering permission dialogs as the user would and reading job names from the print
 * shadow.
 */
package ru.seltarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneAndPrintTest {

  @Test
  public void webAppChecksAndAsksTheMicrophoneGrant() throws Exception {
    WebApp app = new WebApp();
    // The microphone dialog opened at start is denied first, so the plugin's check afterwards
    // reads prompt, not granted.
    app.answerPermissions(false);

    JSONObject checked = app.call("SeltarelMicrophone", "checkPermissions", "{}");
    assertEquals("prompt", checked.getJSONObject("data").getString("microphone"));
    // Posted without waiting, since its reply comes only after the dialog it opens is answered.
    String request = app.post("SeltarelMicrophone", "requestPermissions", "{}");
    app.answerPermissions(true);
    assertEquals("granted", app.reply(request).getJSONObject("data").getString("microphone"));
  }

  @Test
  public void printHandsTheWebViewPageToThePrintService() throws Exception {
    WebApp app = new WebApp();
    List<String> jobs = HostShadows.PrintService.jobs;
    jobs.clear();

    assertTrue(app.call("SeltarelPrint", "print", "{\"name\":\"Pressure diary\"}").getBoolean("success"));
    assertTrue(app.call("SeltarelPrint", "print", "{}").getBoolean("success"));
    // The second job takes the app_name default because its call gives no name.
    assertEquals(List.of("Pressure diary", "SELTAREL"), jobs);
  }
}
