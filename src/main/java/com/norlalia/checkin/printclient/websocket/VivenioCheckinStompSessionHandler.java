/*
 * Receives print jobs over STOMP and passes those meant for this client to the rest of the
 * application as events. afterConnected subscribes this object to the print-job topic and reports
 * success through a LogEntryEvent carrying a localized text. getPayloadType makes the converter
 * build a CheckinPrintJob. handleFrame then publishes a PrintJobEvent only when the job's
 * macAddress equals the client.uuid property. Failures are only logged.
 */
package com.norlalia.checkin.printclient.websocket;

import com.norlalia.checkin.printclient.event.LogEntryEvent;
import com.norlalia.checkin.printclient.event.PrintJobEvent;
import com.norlalia.checkin.printclient.service.PropertyService;
import com.norlalia.checkin.printclient.util.UTF8Control;
import com.norlalia.checkin.printclient.websocket.message.CheckinPrintJob;

import java.lang.reflect.Type;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

/**
 * The STOMP session handler
 */
public class VivenioCheckinStompSessionHandler extends StompSessionHandlerAdapter {

	/**
	 * Logger
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The application event publisher
	 */
	private final ApplicationEventPublisher applicationEventPublisher;

	/**
	 * The properties service
	 */
	private final PropertyService propertyService;

	/**
	 * Loaded once per handler instance with UTF8Control, before the constructor body runs. If
	 * print-client-bundle cannot be found, getBundle throws MissingResourceException and
	 * construction fails.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

	/**
	 * Constructor
	 *
	 * @param applicationEventPublisher
	 *            The application event publisher
	 * @param propertyService
	 *            The property service
	 */
	public VivenioCheckinStompSessionHandler(final ApplicationEventPublisher applicationEventPublisher, final PropertyService propertyService) {
		this.applicationEventPublisher = applicationEventPublisher;
		this.propertyService = propertyService;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#afterConnected(org.springframework.messaging.simp.stomp.StompSession,
	 * org.springframework.messaging.simp.stomp.StompHeaders)
	 */
	@Override
	public void afterConnected(final StompSession session, final StompHeaders connectedHeaders) {
		logger.info("Subscribing to /topic/printjobs");
		// Subscribing with this as the frame handler routes the topic's frames through
		// getPayloadType and handleFrame.
		session.subscribe("/topic/printjobs", this);
		logger.info("Subscribed to /topic/printjobs");
		// Published right after subscribe has been called, not on any confirmation from the
		// server. getString throws MissingResourceException if the key is absent from the bundle.
		applicationEventPublisher.publishEvent(new LogEntryEvent(this,bundle.getString("logwindow.connectionsuccessful")));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#handleFrame(org.springframework.messaging.simp.stomp.StompHeaders,
	 * java.lang.Object)
	 */
	@Override
	public void handleFrame(final StompHeaders headers, final Object payload) {
		logger.info("Received : {}", payload);
		// The cast relies on getPayloadType returning CheckinPrintJob. Any exception here or below
		// goes to handleException.
		final CheckinPrintJob printJob = (CheckinPrintJob) payload;
		// Jobs addressed to another client are only logged: a job whose macAddress differs from
		// client.uuid publishes nothing.
		if (printJob.getMacAddress().equals(propertyService.getProperty("client.uuid"))) {
			// Listeners receive the converted job object itself inside the event.
			applicationEventPublisher.publishEvent(new PrintJobEvent(this, printJob));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#handleException(org.springframework.messaging.simp.stomp.StompSession,
	 * org.springframework.messaging.simp.stomp.StompCommand, org.springframework.messaging.simp.stomp.StompHeaders, byte[], java.lang.Throwable)
	 */
	@Override
	public void handleException(final StompSession session, final StompCommand command, final StompHeaders headers, final byte[] payload, final Throwable exception) {
		// Covers payload conversion failures and exceptions from handleFrame; after logging, the
		// job is dropped with no event.
		logger.error("WebSocket error", exception);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#getPayloadType(org.springframework.messaging.simp.stomp.StompHeaders)
	 */
	@Override
	public Type getPayloadType(final StompHeaders headers) {
		// Logs the headers of every incoming frame before its body is converted.
		logger.info("getPayloadType {}", headers);
		// Same target type for all frames, whatever their headers.
		return CheckinPrintJob.class;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#handleTransportError(org.springframework.messaging.simp.stomp.StompSession, java.lang.Throwable)
	 */
	@Override
	public void handleTransportError(final StompSession session, final Throwable exception) {
		// Transport failures are only logged; this class starts no reconnect and publishes no
		// event for them.
		logger.error("handleTransportError", exception);
	}
}
