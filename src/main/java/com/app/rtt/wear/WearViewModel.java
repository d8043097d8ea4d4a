/*
 * Keeps a two-way message channel to connected Wearable nodes for as long as the view model lives.
 * The constructor registers the view model as a MessageClient listener, each incoming MessageEvent
 * is posted to a LiveData for observers, and onCleared removes the listener again. Outgoing
 * requests all go through send, which wraps a type and a text payload in a WearMesssage, turns it
 * into UTF-8 JSON and sends it on one path to every node connected at the time of the call.
 */
package com.app.rtt.wear;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.rtt.protocols.ConnectionParams;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The watch's link to the paired phone over the Wearable message API: messages from the phone
 * arrive in getReceivedData(); requests to it go out as WearMesssage JSON on /rtt_wear.
 */
public class WearViewModel extends AndroidViewModel implements MessageClient.OnMessageReceivedListener {
    private static final String PATH = "/rtt_wear";

    private final MutableLiveData<MessageEvent> receivedData = new MutableLiveData<>();
    private final MessageClient messageClient;

    public WearViewModel(@NonNull Application application) {
        super(application);
        messageClient = Wearable.getMessageClient(application);
        messageClient.addListener(this);
    }

    public LiveData<MessageEvent> getReceivedData() {
        return receivedData;
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        // postValue may be called from any thread; when several messages arrive before the main
        // thread handles the post, observers see only the last one.
        receivedData.postValue(messageEvent);
    }

    /** Asks the phone for its IMEI; it answers with a set_imei message. */
    public void getImei() {
        send("get_imei", "");
    }

    public void setImei(String imei) {
        send("set_imei", imei);
    }

    /** Sends the servers' settings to the phone. */
    public void saveParams() {
        ConnectionParams params = new ConnectionParams(getApplication());
        Map<String, Object> values = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the JSON fields come out in exactly this order.
        values.put("imei", params.getPrimaryImei());
        values.put("server2_enabled", params.isSecondaryServerEnable());
        values.put("server2", params.getSecondaryServer());
        values.put("server2_port", params.getSecondaryPort());
        values.put("server2_protocol", params.getSecondaryProtocol());
        values.put("imei2", params.getSecondaryImei());
        // The settings travel as a JSON string inside the message field, so the bytes sent hold
        // JSON encoded twice.
        send("save_params", new Gson().toJson(values));
    }

    private void send(String type, String message) {
        byte[] data = new Gson().toJson(new WearMesssage(type, message)).getBytes(StandardCharsets.UTF_8);
        // Nodes are looked up anew on every send and the message goes to each node connected at
        // that moment; with none connected, nothing is sent.
        Wearable.getNodeClient(getApplication()).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes)
                messageClient.sendMessage(node.getId(), PATH, data);
        });
    }

    @Override
    protected void onCleared() {
        messageClient.removeListener(this);
    }

    public static class WearMesssage {
        private final String type;
        private final String message;

        public WearMesssage(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }
    }
}
