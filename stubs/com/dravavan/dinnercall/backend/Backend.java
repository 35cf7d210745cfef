/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the server with every part of the
 * replacement registered on it.
 */
package com.dravavan.dinnercall.backend;

import java.io.IOException;

/**
 * The backend replacement: accounts, with the parts that rest on them.
 */
public class Backend {

    public final BackendServer server;
    public final Accounts accounts;
    public final Meals meals;
    public final FamilyDinners familyDinners;

    /**
     * @param baseURL  the app's base URL (string resource base_url)
     * @param tokenURL the app's OAuth token URL (string resource token_url)
     */
    public Backend(String baseURL, String tokenURL) throws IOException {
        server = new BackendServer(baseURL, tokenURL);
        accounts = new Accounts(server);
        meals = new Meals(server, accounts, baseURL);
        familyDinners = new FamilyDinners(server, accounts, baseURL);
        new Settings(server, accounts, baseURL);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
