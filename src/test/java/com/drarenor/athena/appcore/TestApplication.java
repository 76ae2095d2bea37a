/*
 * Minimal host for the tests: /echo gives the logger a successful call whose body comes back
 * unchanged, and /fail always throws a BusinessException with code E001, giving the error handler
 * and the logger a failing call to observe.
 */
package com.drarenor.athena.appcore;

import com.drarenor.athena.appcore.exception.BusinessException;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application that gets appcore by its auto-configuration alone.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@RestController
public class TestApplication {

    @PostMapping("/echo")
    public String echo(@RequestBody String body) {
        return body;
    }

    @GetMapping("/fail")
    public String fail() {
        throw BusinessException.create("E001", "Example failure");
    }
}
