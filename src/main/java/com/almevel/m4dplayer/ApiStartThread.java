/*
 * Runs the service's startApi with the stored command string on its own thread once start() is
 * called.
 */
package com.almevel.m4dplayer;

class ApiStartThread extends Thread {
    final M4DApiService service;
    final String apiCommand;

    ApiStartThread(M4DApiService service, String apiCommand) {
        super();
        this.service = service;
        this.apiCommand = apiCommand;
    }

    @Override
    public void run() {
        service.startApi(apiCommand);
    }
}
