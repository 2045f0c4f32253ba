/*
 * Tracks whether the client can reach the print server. registerPrinter posts the client id and
 * alias to api/printer/register and, on success, enables the heartbeat. Every 15 seconds
 * sendHeartBeat clears a received flag, starts a checker thread and posts to
 * api/printer/heartbeat; onHeartBeatEvent sets the flag when a HeartBeatEvent arrives in the
 * application context. Ten seconds after each tick the checker publishes ClientOnlineEvent if the
 * flag was set and ClientOfflineEvent otherwise, while a failed request publishes offline at once
 * and stops the checker.
 */
package com.norlalia.checkin.printclient.service;

import com.norlalia.checkin.printclient.dto.PrinterDTO;
import com.norlalia.checkin.printclient.event.ClientOfflineEvent;
import com.norlalia.checkin.printclient.event.ClientOnlineEvent;
import com.norlalia.checkin.printclient.event.HeartBeatEvent;
import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.util.UTF8Control;
import com.norlalia.checkin.printclient.websocket.WebSocketService;

import java.util.Date;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Used to ping our checkin-printservice server - if this fails the client is offline
 */
@Service
public class HeartBeatService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final AuthenticationService authenticationService;

    private final PropertyService propertyService;

    private final ApplicationEventPublisher applicationEventPublisher;

    private final WebSocketService webSocketService;

    private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    /**
     * Set only by a successful registerPrinter; until then ticks send nothing and publish no
     * events.
     */
    private volatile boolean isRegistered = false;

    /**
     * Checker of the latest tick, kept so a failed request can interrupt it.
     */
    private volatile Thread heartBeatCheck;

    /**
     * Written by the scheduler thread and the event listener and read by the checker thread, hence
     * volatile.
     */
    private volatile boolean fetchedHeartbeat = false;

    public HeartBeatService(AuthenticationService authenticationService, PropertyService propertyService, ApplicationEventPublisher applicationEventPublisher, WebSocketService webSocketService) {
        this.authenticationService = authenticationService;
        this.propertyService = propertyService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.webSocketService = webSocketService;
    }

    public void registerPrinter() throws ConnectionException {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();

        String token = authenticationService.authenticate();

        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        // The body identifies this client by its stored client.uuid and printer.alias.
        HttpEntity<PrinterDTO> entity = new HttpEntity<>(new PrinterDTO(this.propertyService.getProperty("client.uuid"), this.propertyService.getProperty("printer.alias")), headers);

        String url = this.propertyService.getProperty("printer.service.url");

        if (!url.endsWith("/")) {
            url += "/";
        }

        try {
            logger.info("Registering printer");
            restTemplate.exchange(url + "api/printer/register" ,
                    HttpMethod.POST, entity, ResponseEntity.class);
            // Reached only if exchange returned without throwing.
            isRegistered = true;
        } catch (Exception ex) {
            throw new ConnectionException(bundle.getString("printsettings.errorconnecting"));
        }
    }


    @Scheduled(fixedRate = 15000)
    public void sendHeartBeat() throws ConnectionException {
        // Cleared on every tick, registered or not, so a HeartBeatEvent from an earlier window
        // can't mark this one online.
        fetchedHeartbeat = false;
        if (isRegistered) {

            try {

                // Wait 10 seconds to decide if we are online or offline
                heartBeatCheck = new Thread(() -> {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                        // Interrupted when the heartbeat request failed, which fired the offline event.
                        return;
                    }
                    // Example: tick at 0 s, HeartBeatEvent at 3 s, the checker reads true at 10 s
                    // and fires online; the tick at 15 s clears the flag again. Inside the lambda
                    // this is the service, so the service is the event source.
                    if (fetchedHeartbeat) {
                        logger.info("Firing OnlineEvent {}", new Date());
                        applicationEventPublisher.publishEvent(new ClientOnlineEvent(this));
                    } else {
                        logger.info("Firing OfflineEvent {}", new Date());
                        applicationEventPublisher.publishEvent(new ClientOfflineEvent(this));
                    }
                });
                // Started before authenticating, so the ten seconds also cover the token request
                // and the heartbeat post.
                heartBeatCheck.start();

                String token = authenticationService.authenticate();

                HttpHeaders headers = new HttpHeaders();
                headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                HttpEntity<PrinterDTO> entity = new HttpEntity<>(new PrinterDTO(this.propertyService.getProperty("client.uuid"), this.propertyService.getProperty("printer.alias")), headers);

                String url = this.propertyService.getProperty("printer.service.url");

                if (!url.endsWith("/")) {
                    url += "/";
                }

                logger.info("Sending heartbeat");
                RestTemplate restTemplate = new RestTemplate();
                restTemplate.exchange(url + "api/printer/heartbeat" ,
                        HttpMethod.POST, entity, ResponseEntity.class);


            } catch (Exception ex) {
                logger.error("Heart beat error", ex);
                // If the checker is still sleeping, the interrupt makes it return without
                // publishing, leaving this offline event as the tick's only one.
                heartBeatCheck.interrupt();
                applicationEventPublisher.publishEvent(new ClientOfflineEvent(this));
            }
        }
    }

    @EventListener
    public void onHeartBeatEvent(final HeartBeatEvent heartBeatEvent) {
        logger.info("Fetched Heart Beat Event {}", new Date());
        // Only sets the flag; the checker of the current tick decides what to publish.
        fetchedHeartbeat = true;
    }


}
