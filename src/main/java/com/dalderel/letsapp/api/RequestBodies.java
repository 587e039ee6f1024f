/*
 * Request bodies whose nested objects mirror the JSON shape the API expects.
 */
package com.dalderel.letsapp.api;

/**
 * Bodies of API requests
 */
public class RequestBodies {

    /**
     * {"report":{"reason":"..."}}
     */
    public static class ReportEventRequestBody {
        Report report = new Report();

        public ReportEventRequestBody(String reason) {
            this.report.reason = reason;
        }

        static class Report {
            String reason;
        }
    }
}
