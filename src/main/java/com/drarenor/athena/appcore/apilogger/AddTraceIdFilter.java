/*
 * Tags each request this filter handles with a fresh 32-character hex id in the SLF4J MDC, so
 * anything on the request's thread that reads the MDC sees one id per request.
 */
package com.drarenor.athena.appcore.apilogger;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Gives each request a new trace id under the MDC key "traceId" and removes it afterwards.
 */
public class AddTraceIdFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        MDC.put("traceId", UUID.randomUUID().toString().replace("-", ""));
        try {
            filterChain.doFilter(request, response);
        } finally {
            // The finally block clears the id on every path, including a throwing chain, so a
            // reused thread never carries it into another request.
            MDC.remove("traceId");
        }
    }
}
