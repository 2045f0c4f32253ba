/*
 * Stand-in for the check-in print server, which cannot be had here. It serves only what the print
 * client calls, plus the job creation that a check-in does on the real server, and keeps all of it
 * in memory. Its licence login always refuses: it is a licence server's stand-in and knows no key.
 * Start: mvn -f stubs/pom.xml spring-boot:run
 */
package checkinstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@SpringBootApplication
@RestController
public class CheckinServerStub {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final SimpMessagingTemplate messagingTemplate;
    private final Map<String, Map<String, Object>> printers = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Set<String> completedJobs = ConcurrentHashMap.newKeySet();

    public CheckinServerStub(final SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    public static void main(final String[] args) {
        SpringApplication.run(CheckinServerStub.class, args);
    }

    /**
     * A print job as the client receives it on /topic/printjobs and reports it completed.
     */
    public record Job(String macAddress, Long participant, Long template, String jobId) {
    }

    @PostMapping("/api/authenticate")
    public ResponseEntity<Void> authenticate(@RequestBody final Map<String, Object> login) {
        logger.info("Refusing licence login");
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    @PostMapping("/api/printer/register")
    public void register(@RequestBody final Map<String, Object> printer) {
        logger.info("Registering printer {}", printer);
        printers.put((String) printer.get("macAddress"), printer);
    }

    @PostMapping("/api/printer/heartbeat")
    public void heartbeat(@RequestBody final Map<String, Object> printer) {
        messagingTemplate.convertAndSend("/topic/printheartbeat", printer);
    }

    /**
     * What a check-in does on the real server: a job for the printer of the given id.
     */
    @PostMapping("/api/print/jobs")
    public Job createJob(@RequestBody final Job request) {
        Job job = new Job(request.macAddress(), request.participant(), request.template(), UUID.randomUUID().toString());
        jobs.put(job.jobId(), job);
        logger.info("Publishing {}", job);
        messagingTemplate.convertAndSend("/topic/printjobs", job);
        return job;
    }

    @PostMapping("/api/print/printjob-completed")
    public ResponseEntity<Void> completed(@RequestBody final Job job) {
        if (!jobs.containsKey(job.jobId())) {
            return ResponseEntity.notFound().build();
        }
        completedJobs.add(job.jobId());
        logger.info("Job {} completed", job.jobId());
        return ResponseEntity.ok().build();
    }

    @PostMapping("/api/print/{jobId}")
    public ResponseEntity<byte[]> document(@PathVariable final String jobId) throws IOException {
        Job job = jobs.get(jobId);
        if (job == null) {
            return ResponseEntity.notFound().build();
        }
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(252, 144));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 16);
                content.newLineAtOffset(20, 90);
                content.showText("Participant " + job.participant());
                content.newLineAtOffset(0, -30);
                content.showText("Template " + job.template());
                content.endText();
            }
            document.save(out);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).body(out.toByteArray());
        }
    }

    @Configuration
    @EnableWebSocketMessageBroker
    static class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

        @Override
        public void registerStompEndpoints(final StompEndpointRegistry registry) {
            registry.addEndpoint("/websocket/checkin").withSockJS();
        }

        @Override
        public void configureMessageBroker(final MessageBrokerRegistry registry) {
            registry.enableSimpleBroker("/topic");
        }
    }
}
