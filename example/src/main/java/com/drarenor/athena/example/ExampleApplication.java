/*
 * Runs a Spring Boot service whose three endpoints exercise the appcore library: one returns the
 * posted body unchanged, one always ends in a BusinessException so the error handling answers, and
 * one fetches a URL through the injected CloseableHttpClient.
 */
package com.drarenor.athena.example;

import com.drarenor.athena.appcore.exception.BusinessException;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web service that uses appcore: its calls are logged, errors answered and outgoing calls made
 * through the library's CloseableHttpClient.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * Supplied by Spring through the constructor; nothing here builds or configures it.
     */
    private final CloseableHttpClient httpClient;

    public ExampleApplication(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body) {
        return body;
    }

    @GetMapping("/fail")
    public String fail() {
        throw BusinessException.create("E001", "Example failure");
    }

    @GetMapping("/call")
    public String call(@RequestParam String url) throws IOException {
        // Try-with-resources closes the response, releasing its connection, so the body is read
        // inside the block. Any IOException, such as an unreachable url, goes to the caller.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity());
        }
    }
}
