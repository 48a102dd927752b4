package app.voice.net;

import java.net.Socket;

import za.co.jaltatra.pfort.services.VoiceService;

/**
 * Connects to the relay, then calls startCall with true and counter -1. Run it off the main
 * thread, because the Socket constructor blocks. A failure ends the call state and is reported to
 * the call listener as CALL_ERROR.
 */
public class VoiceStartTask implements Runnable {
	
    public final VoiceService service;
    public final String contactId;
    public final String callId;
    
	public VoiceStartTask (VoiceService service, String contactId, String callId) {
        this.service = service;
        this.contactId = contactId;
        this.callId = callId;
	}

    @Override
    public void run() {
        try {
            this.service.socket = new Socket(VoiceService.relayIp, VoiceService.relayPort);
            this.service.socketOutput = this.service.socket.getOutputStream();
            this.service.socketInput = this.service.socket.getInputStream();
            this.service.startCall(this.contactId, this.callId, true, -1);
        } catch(Exception ex) {
            this.service.callState.active = false;
            this.service.callListener.onCallEvent(VoiceService.CallEvent.CALL_ERROR);
        }
    }
    
}
