/*
 * Obtains a login token by posting a license key as JSON to the server's api/authenticate endpoint
 * and returning the id token from the reply. Both public entry points end in one private request
 * method: one reads the key and url from stored settings, the other takes them as arguments. Every
 * failure, including a reply without a body, surfaces as a ConnectionException with the same
 * localized message.
 */
package com.norlalia.checkin.printclient.service;

import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.util.UTF8Control;
import com.norlalia.checkin.printclient.websocket.authenticate.JWTToken;
import com.norlalia.checkin.printclient.websocket.authenticate.LicenseLoginVM;

import java.util.ResourceBundle;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthenticationService {

    private final PropertyService propertyService;

    private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    public AuthenticationService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    public String authenticate() throws ConnectionException {
        return processAuthRequest(this.propertyService.getProperty("printer.licensekey"), this.propertyService.getProperty("printer.service.url"));
    }

    /**
     * Takes url first and key second, the reverse of processAuthRequest's parameter order.
     */
    public String authenticate(String url, String licenseKey) throws ConnectionException {
        return processAuthRequest(licenseKey, url);
    }

    /**
     * Posts the license key to the url's api/authenticate and returns the id token.
     */
    private String processAuthRequest(final String licenzeKey, final String url) throws ConnectionException {
        RestTemplate restTemplate = new RestTemplate();

        // Set the MediaType for the request headers
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        HttpEntity<LicenseLoginVM> entity = new HttpEntity<>(new LicenseLoginVM(licenzeKey), headers);


        try {
            // Saved URLs end with a slash, typed ones may not; a double slash is not the login's path.
            ResponseEntity<JWTToken> response = restTemplate.exchange((url.endsWith("/") ? url : url + "/") + "api/authenticate",
                    HttpMethod.POST, entity, JWTToken.class);

            // A reply with no body falls through to the exception below instead of returning null.
            if (null != response && null != response.getBody()) {
                return response.getBody().getIdToken();
            }
        } catch (Exception ex) {
            // Any error in the request, such as a refused connection, an HTTP error status or a
            // null url from missing settings, is reported with the same message as an empty reply.
            throw new ConnectionException(bundle.getString("printsettings.errorconnecting"));
        }

        throw new ConnectionException(bundle.getString("printsettings.errorconnecting"));
    }
}
