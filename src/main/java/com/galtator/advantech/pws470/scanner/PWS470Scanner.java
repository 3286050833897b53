/*
 * Bridges a barcode scan service to JavaScript through Cordova. A "Receive" call parks a callback
 * that stays open, "onBroadcast" switches the service to broadcast output and registers a
 * receiver, and "onUnBroadcast" switches it back and unregisters. Each result broadcast is trimmed
 * and pushed to the parked callback as an OK result that also stays open, so one Receive call can
 * get many scans. The callback is held in a static field shared by all instances, and scans arrive
 * only between onBroadcast and onUnBroadcast, or until the plugin is destroyed.
 */
package com.galtator.advantech.pws470.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PWS470Scanner extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackId) throws JSONException {

        boolean retVal = true;

        if (action.equals("Receive")) {
            onReceiveCallbackContext = callbackId;
            // NO_RESULT with keep-callback leaves the JavaScript callback open without firing it,
            // so later scan results can be sent through the same context.
            PluginResult pluginResult = new  PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackId.sendPluginResult(pluginResult);
        }
        else if (action.equals("onBroadcast"))
        {
            onBroadcast();
            callbackId.success("onBroadcast");
        }
        else if (action.equals("onUnBroadcast"))
        {
            onUnBroadcast();
            callbackId.success("onUnBroadcast");
        }
        else
        {
            // Returning false tells Cordova the action name is not handled.
            retVal = false;
        }

        return retVal;
    }

    public static CallbackContext onReceiveCallbackContext = null;
    private void sendReceiveData(String data, CallbackContext cb)
    {
        // Scans that arrive before any Receive call are dropped.
        if (cb != null)
        {
            PluginResult result = new PluginResult(PluginResult.Status.OK, data);
            result.setKeepCallback(true);
            cb.sendPluginResult(result);
        }
    }

    protected void onBroadcast()
    {
        broadcastModel();
        registerReceiver();
    }
    protected void onUnBroadcast()
    {
        keyboardModel();
        unRegisterReceiver();
    }

    // Asks the scan service to deliver results as broadcasts to the app
    protected void broadcastModel()
    {
        Intent sendIntent = new Intent("df.scanservice.toapp");
        cordova.getActivity().sendBroadcast(sendIntent);
    }
    // Returns the scan service to keyboard input mode
    protected void keyboardModel()
    {
        Intent send = new Intent("df.scanservice.cancelapp");
        cordova.getActivity().sendBroadcast(send);
    }
    protected void registerReceiver()
    {
        // The flag keeps a second onBroadcast from registering the same receiver twice, and lets
        // unRegisterReceiver skip the unregister call when nothing is registered.
        if (receiverRegistered)
        {
            return;
        }
        IntentFilter ItFilter = new IntentFilter();
        ItFilter.addAction("df.scanservice.result");
        cordova.getActivity().registerReceiver(ServiceReceiver, ItFilter);
        receiverRegistered = true;
    }
    protected void unRegisterReceiver()
    {
        if (receiverRegistered)
        {
            cordova.getActivity().unregisterReceiver(ServiceReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onDestroy()
    {
        unRegisterReceiver();
    }

    private boolean receiverRegistered = false;

    private BroadcastReceiver ServiceReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("df.scanservice.result"))
            {
                String str = intent.getStringExtra("result");
                str = str.trim();
                sendReceiveData(str, onReceiveCallbackContext);
            }
        }
    };


}
