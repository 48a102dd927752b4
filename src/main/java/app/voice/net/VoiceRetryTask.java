package app.voice.net;

import java.net.Socket;

import za.co.jaltatra.pfort.services.VoiceService;

/**
 * Works like VoiceStartTask but passes false and the caller's counter to startCall. Any failure,
 * including a refused connection, ends the call state and is reported to the call listener as
 * CALL_ERROR; nothing retries from here.
 */
public class VoiceRetryTask implements Runnable {
	
    public final VoiceService service;
    public final String contactId;
    public final String callId;
    public final int callerSckCounter;
    
   public VoiceRetryTask (VoiceService service, String contactId, String callId, int callerSckCounter) {
        this.service = service;
        this.contactId = contactId;
        this.callId = callId;
        this.callerSckCounter = callerSckCounter;
    }
    
    @Override
    public void run() {
        try {
            this.service.socket = new Socket(VoiceService.relayIp, VoiceService.relayPort);
            this.service.socketOutput = this.service.socket.getOutputStream();
            this.service.socketInput = this.service.socket.getInputStream();
            this.service.startCall(this.contactId, this.callId, false, this.callerSckCounter);
        } catch(Exception ex) {
            this.service.callState.active = false;
            this.service.callListener.onCallEvent(VoiceService.CallEvent.CALL_ERROR);
        }
    }
    
}
