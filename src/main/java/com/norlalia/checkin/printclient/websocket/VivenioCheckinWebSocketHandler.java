package com.norlalia.checkin.printclient.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * The WebSocket handler
 */
public class VivenioCheckinWebSocketHandler implements WebSocketHandler {

	/**
	 * Logger
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/*
	 *
	 * @see org. springframework.web.socket.WebSocketHandler#afterConnectionEstablished(org.springframework   .web.socket.WebSocketSession)
	 */
	@Override
	public void afterConnectionEstablished(final WebSocketSession session) throws Exception {
		// This plain handler is used only for the separate SockJS handshake, whose session nothing
		// else uses, so it is closed at once; STOMP traffic goes to the session handlers.
		logger.debug("afterConnectionEstablished");
		session.close();
	}

	/*
	 *
	 * @see org.springframework.web.socket.WebSocketHandler#handleMessage(org.springframework .web.socket.WebSocketSession,
	 * org.springframework.web.socket.WebSocketMessage)
	 */
	@Override
	public void handleMessage(final WebSocketSession session, final WebSocketMessage<?> message) throws Exception {
		// Incoming raw messages are logged and otherwise ignored.
		logger.debug("handleMessage");
	}

	/*
	 *
	 * @see org.springframework.web.socket.WebSocketHandler#handleTransportError(org.springframework .web.socket.WebSocketSession,
	 * java.lang.Throwable)
	 */
	@Override
	public void handleTransportError(final WebSocketSession session, final Throwable exception) throws Exception {
		logger.error("handleTransportError", exception);
	}

	/*
	 *
	 * @see org.springframework.web.socket.WebSocketHandler#afterConnectionClosed(org.springframework.web.socket.WebSocketSession, org.springframework.web.socket.CloseStatus)
	 */
	@Override
	public void afterConnectionClosed(final WebSocketSession session, final CloseStatus closeStatus) throws Exception {
		logger.debug("afterConnectionClosed");
	}

	/*
	 *
	 * @see org.springframework.web.socket.WebSocketHandler#supportsPartialMessages()
	 */
	@Override
	public boolean supportsPartialMessages() {
		// Messages are only delivered whole, never in parts.
		return false;
	}
}
