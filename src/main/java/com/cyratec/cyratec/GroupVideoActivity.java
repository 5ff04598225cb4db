package com.cyratec.cyratec;

import android.os.Bundle;

/**
 * The group call screen: the room the call is in, with the controls of {@link VideoActivity}.
 */
public class GroupVideoActivity extends VideoActivity {
    @Override
    String callTitle(Bundle extras) {
        String room = extras.getString("roomName");
        return room == null ? "Meeting" : "Meeting " + room;
    }
}
