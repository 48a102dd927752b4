package app.voice.net;

import java.net.Socket;

import za.co.jaltatra.pfort.services.VoiceService;

/**
 * Works like VoiceStartTask but passes false and the given attempt to startCall. Any failure,
 * including a refused connection, ends the call state and is reported to the call listener as
 * CALL_ERROR; nothing retries from here.
 */
public class VoiceRetryTask implements Runnable {
	
    public final VoiceService service;
    public final String address;
    public final String token;
    public final int attempt;
    
   public VoiceRetryTask (VoiceService service, String address, String token, int attempt) {
        this.service = service;
        this.address = address;
        this.token = token;
        this.attempt = attempt;
    }
    
    @Override
    public void run() {
        try {
            this.service.socket = new Socket(VoiceService.relayIp, VoiceService.relayPort);
            this.service.socketOutput = this.service.socket.getOutputStream();
            this.service.socketInput = this.service.socket.getInputStream();
            this.service.startCall(this.address, this.token, false, this.attempt);
        } catch(Exception ex) {
            this.service.callState.active = false;
            this.service.callListener.onCallEvent(VoiceService.CallEvent.CALL_ERROR);
        }
    }
    
}
