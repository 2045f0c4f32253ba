package com.norlalia.checkin.printclient.websocket;

import com.norlalia.checkin.printclient.event.ClientOfflineEvent;
import com.norlalia.checkin.printclient.event.LogEntryEvent;
import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.service.AuthenticationService;
import com.norlalia.checkin.printclient.service.PropertyService;
import com.norlalia.checkin.printclient.util.UTF8Control;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The web socket service.
 */
@Service
public class WebSocketService {

	/**
	 * Logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The properties service.
	 */
	private final PropertyService propertyService;

	/**
	 * The application event publisher.
	 */
	private final ApplicationEventPublisher applicationEventPublisher;

	/**
	 * The authentication service.
	 */
	private final AuthenticationService authenticationService;

	/**
	 * UTF8Control makes the bundle texts be read as UTF-8.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

	/**
	 * Constructor.
	 *
	 * @param propertyService          The properties service
	 * @param applicationEventPublisher The application event publisher
	 * @param authenticationService    The authentication service
	 */
	public WebSocketService(final PropertyService propertyService, final ApplicationEventPublisher applicationEventPublisher,
	                        final AuthenticationService authenticationService) {
		this.propertyService = propertyService;
		this.applicationEventPublisher = applicationEventPublisher;
		this.authenticationService = authenticationService;
	}

	/**
	 * Should the client go offline, this method will be called to try to reconnect.
	 *
	 * @param clientOfflineEvent The client offline event.
	 */
	@EventListener
	public void onOfflineEvent(final ClientOfflineEvent clientOfflineEvent) {
		try {
			// Reconnecting builds a whole new client and authenticates again, so a fresh token is
			// used.
			initConnection();
		} catch (ConnectionException e) {
			logger.info("Error reconnecting", e);
			// A failed reconnect is logged and shown in the log window, and nothing here retries
			// it.
			applicationEventPublisher.publishEvent(new LogEntryEvent(this, bundle.getString("logwindow.errorreconnecting")));

		}
	}

	/**
	 * Connects the client with the server.
	 *
	 * @throws ConnectionException The connection exception.
	 */
	public void initConnection() throws ConnectionException {
		final List<Transport> transports = new ArrayList<>();
		transports.add(new WebSocketTransport(new StandardWebSocketClient()));
		transports.add(new RestTemplateXhrTransport());

		String stompUrl = propertyService.getProperty("printer.service.url");

		// Only the scheme is swapped; "https" or "http" elsewhere in the URL stays.
		if (stompUrl.startsWith("https")) {
			stompUrl = stompUrl.replaceFirst("^https", "wss");
		} else {
			stompUrl = stompUrl.replaceFirst("^http", "ws");
		}

		// A token is fetched on each connection and sent as the access_token query parameter.
		final String token = authenticationService.authenticate();

		stompUrl = stompUrl + "websocket/checkin?access_token=" + token;

		final SockJsClient sockJsClient = new SockJsClient(transports);

		sockJsClient.doHandshake(new VivenioCheckinWebSocketHandler(), stompUrl);

		final WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
		// The converter set here is replaced two lines later, so frames are read as JSON by the
		// Jackson converter.
		stompClient.setMessageConverter(new StringMessageConverter());
		// Zero in both places turns STOMP heartbeats off in both directions, so liveness comes
		// from the heartbeat topic.
		stompClient.setDefaultHeartbeat(new long[] {0, 0});
		stompClient.setMessageConverter(new MappingJackson2MessageConverter());
		stompClient.connect(stompUrl, new VivenioCheckinStompSessionHandler(applicationEventPublisher, propertyService));
		// Two separate STOMP sessions open on the same URL, one for print jobs and one for
		// heartbeats.
		stompClient.connect(stompUrl, new VivenioCheckinHeartBeatStompSessionHandler(applicationEventPublisher, propertyService));
		// The scheduler is set after both connect calls have been made.
		stompClient.setTaskScheduler(new ConcurrentTaskScheduler());
	}

	/**
	 * Tests if a given connection is possible.
	 *
	 * @param url        The url string.
	 * @param licenseKey The license key.
	 * @return true if a connection can be established, otherwise false.
	 */
	public boolean testConnection(final String url, final String licenseKey) {
		logger.info("testing connection to url: {}", url);
		boolean canConnect = false;

		try {
			// Only authentication is tried; no socket is opened, so success means the URL and
			// license key passed login.
			authenticationService.authenticate(url, licenseKey);
			canConnect = true;
		} catch (final Exception e) {
			logger.error("Error requesting status", e);
		}
		return canConnect;
	}
}
