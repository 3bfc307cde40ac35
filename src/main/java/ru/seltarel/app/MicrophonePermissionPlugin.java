package ru.seltarel.app;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Lets the web app check and ask the microphone grant through Capacitor's own
 * checkPermissions and requestPermissions plugin methods ({microphone: granted|denied|prompt}).
 */
@CapacitorPlugin(
    name = "SeltarelMicrophone",
    permissions = @Permission(
        alias = "microphone",
        strings = { Manifest.permission.RECORD_AUDIO }
    )
)
public class MicrophonePermissionPlugin extends Plugin {
}
