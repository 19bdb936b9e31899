/*
 * Marks the peer as initiator and then starts an offer with the shared constraints; the payload is
 * ignored.
 */
package com.dormetor.app.webRtcLib.commands;

import com.dormetor.app.webRtcLib.Peer;

import org.json.JSONObject;

public class CreateOfferCommand implements Command {
    @Override
    public void execute(Peer peer, JSONObject payload) {
        peer.setIsInitiator(true);
        peer.getPeerConnection().createOffer(peer, Peer.getPcConstraints());
    }
}
