/*
 * Fetches the PDF for a print job from the server, prints it on the configured printer and reports
 * the job as done. getDocument authenticates, posts to api/print/{jobId} with the bearer token,
 * writes the returned bytes to a file in the user's Downloads folder, hands that path to
 * PrintService, then calls printJobCompleted before deleting the file. printJobCompleted
 * authenticates again, posts the job to api/print/printjob-completed and publishes a LogEntryEvent
 * for the log window.
 */
package com.norlalia.checkin.printclient.service;

import com.norlalia.checkin.printclient.event.LogEntryEvent;
import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.util.UTF8Control;
import com.norlalia.checkin.printclient.websocket.message.CheckinPrintJob;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class DocumentService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final AuthenticationService authenticationService;

    private final PrintService printService;

    private final PropertyService propertyService;

    private final ApplicationEventPublisher applicationEventPublisher;

    private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    public DocumentService(AuthenticationService authenticationService, PrintService printService, PropertyService propertyService, ApplicationEventPublisher applicationEventPublisher) {
        this.authenticationService = authenticationService;
        this.printService = printService;
        this.propertyService = propertyService;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Authentication and request errors propagate to the caller; only file and printer errors
     * after the download are caught and logged here.
     */
    public void getDocument(CheckinPrintJob checkinPrintJob) throws ConnectionException {
        String token = authenticationService.authenticate();
        logger.info("Got token to request print file");

        RestTemplate restTemplate = new RestTemplate();
        ResourceHttpMessageConverter converter = new ResourceHttpMessageConverter();
        // Only the resource converter is registered, so the reply is read as raw bytes whatever
        // its content type, not parsed.
        restTemplate.setMessageConverters(Collections.singletonList(converter));

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        // The request has no body; the job id travels in the path.
        HttpEntity<Resource> entity = new HttpEntity<>(null, headers);

        String url = this.propertyService.getProperty("printer.service.url");

        // A url without a trailing slash gets one, so the job path is appended as its own segment.
        if (!url.endsWith("/")) {
            url += "/";
        }

        logger.info("requesting document from {}", (url + "api/print/" + checkinPrintJob.getJobId()));

        ResponseEntity<Resource> response = restTemplate.exchange(url + "api/print/" + checkinPrintJob.getJobId(),
                HttpMethod.POST, entity, Resource.class);

        if (null != response && null != response.getBody()) {
            // The file is named after the current epoch milliseconds with a .pdf suffix;
            // Files.copy throws if that name already exists.
            String fileName = System.getProperty("user.home") + "/Downloads/" + (new Date()).toInstant().toEpochMilli() + ".pdf";

            try {
                InputStream inputStream = response.getBody().getInputStream();
                Path file = Paths.get(fileName);
                Files.copy(inputStream, file);

                printService.printFile(fileName);

                // Reached only when printFile returned without throwing, so a failed print is
                // never reported as completed.
                printJobCompleted(checkinPrintJob);

                // A failed delete is only logged, so the job still counts as done.
                if (new File(fileName).delete()) {
                    logger.info("File {} deleted sucessfully", fileName);
                } else {
                    logger.info("Error deleting file {}  Please check permissions!", fileName);
                }
            } catch (IOException | PrinterException e) {
                logger.error("Error creating file", e);
            }
        }
    }

    /**
     * Requests a new token rather than reusing the one from getDocument, then sends the whole job
     * object as the body; the String reply is ignored.
     */
    private void printJobCompleted(CheckinPrintJob checkinPrintJob) throws ConnectionException {
        String token = authenticationService.authenticate();

        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        HttpEntity<CheckinPrintJob> entity = new HttpEntity<>(checkinPrintJob, headers);

        String url = this.propertyService.getProperty("printer.service.url");

        if (!url.endsWith("/")) {
            url += "/";
        }

        restTemplate.exchange(url + "api/print/printjob-completed",
                HttpMethod.POST, entity, String.class);

        logger.info("PrintJob completed {}", checkinPrintJob);

        // Published only after the server call returns, so the log shows the job only when
        // completion was accepted.
        applicationEventPublisher.publishEvent(new LogEntryEvent(this, bundle.getString("logwindow.printjobexecuted")));
    }
}
