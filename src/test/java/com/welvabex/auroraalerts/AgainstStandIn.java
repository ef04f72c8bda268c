package com.welvabex.auroraalerts;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import standin.StandInServer;

/**
 * A test class that runs the app against the stand-in server. The server starts before Robolectric
 * creates the Application, as the app is pointed at it before it starts, so the start-time fetches
 * (app.json: update prompt, paywall layout, analytics switch) reach it too.
 */
public abstract class AgainstStandIn {
    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = AsUser.standIn();
    }

    @AfterClass
    public static void stopStandIn() {
        AsUser.stop(server);
    }
}
