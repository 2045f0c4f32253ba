/*
 * Listens on the heartbeat STOMP topic and turns frames meant for this client into application
 * events. After the session connects, afterConnected subscribes this same object as the frame
 * handler. As a result, getPayloadType sets the conversion target and handleFrame receives each
 * converted PrinterDTO. A HeartBeatEvent is published only when the frame's macAddress equals the
 * client.uuid property. Both error callbacks only log.
 */
package com.norlalia.checkin.printclient.websocket;

import com.norlalia.checkin.printclient.dto.PrinterDTO;
import com.norlalia.checkin.printclient.event.HeartBeatEvent;
import com.norlalia.checkin.printclient.service.PropertyService;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class VivenioCheckinHeartBeatStompSessionHandler extends StompSessionHandlerAdapter {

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
	 * Constructor
	 *
	 * @param applicationEventPublisher
	 *            The application event publisher
	 * @param propertyService
	 *            The property service
	 */
	public VivenioCheckinHeartBeatStompSessionHandler(final ApplicationEventPublisher applicationEventPublisher, final PropertyService propertyService) {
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
		logger.info("Subscribing to /topic/printheartbeat");
		// Passing this as the frame handler routes every frame of the subscription through
		// getPayloadType and then handleFrame. The returned subscription is not kept.
		session.subscribe("/topic/printheartbeat", this);
		logger.info("Subscribed to /topic/printheartbeat");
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
		// The cast relies on getPayloadType returning PrinterDTO, so the converter has already
		// built one. An exception thrown here or below reaches handleException.
		final PrinterDTO printerDTO = (PrinterDTO) payload;
		// Frames for other clients are dropped after logging: with client.uuid set to X, a frame
		// whose macAddress is Y publishes nothing. The property is looked up again for every
		// frame.
		if (printerDTO.getMacAddress().equals(propertyService.getProperty("client.uuid"))) {
			applicationEventPublisher.publishEvent(new HeartBeatEvent(this, true));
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
		// Called for failures while handling a frame, such as a body that cannot be converted. It
		// only logs, so no event is published for that frame.
		logger.error("WebSocket error", exception);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#getPayloadType(org.springframework.messaging.simp.stomp.StompHeaders)
	 */
	@Override
	public Type getPayloadType(final StompHeaders headers) {
		// Every frame on this subscription gets the same target type, whatever its headers. The
		// Jackson converter set on the client builds the PrinterDTO from the body.
		return PrinterDTO.class;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter#handleTransportError(org.springframework.messaging.simp.stomp.StompSession, java.lang.Throwable)
	 */
	@Override
	public void handleTransportError(final StompSession session, final Throwable exception) {
		// Failures of the underlying connection end here; this class only logs them and starts no
		// reconnect.
		logger.error("handleTransportError", exception);
	}
}
