/*
 * Turns an exception raised while serving a request into the "error" view with HTTP status 500,
 * passing the exception's message and the full request URL to the view as "message" and "url".
 */
package com.branonor.radius.admin.web;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * Builds the error page of the admin UI.
 */
public class ErrorModelViewFactory {

    public ModelAndView create(final HttpServletRequest req, Exception e) {
        ModelAndView mav = new ModelAndView("error", HttpStatus.INTERNAL_SERVER_ERROR);
        mav.addObject("message", e.getMessage());
        mav.addObject("url", req.getRequestURL());
        return mav;
    }
}
