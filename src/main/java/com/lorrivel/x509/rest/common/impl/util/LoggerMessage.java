/*
 * Builds one log line from a main message plus optional extra messages, an access token id, a
 * ticket id and a client URI. The Builder collects the parts, builder(IStandardDetails) seeds it
 * from a code, message and technical message, and build hands everything to a holder whose
 * getFormattedMessage joins it.
 */
package com.lorrivel.x509.rest.common.impl.util;

import com.lorrivel.x509.rest.common.core.IStandardDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LoggerMessage {

    public static class Builder {

        private String uri;
        private String ticketUuid;
        private final String message;
        /**
         * Kept in the order added; build passes this same list to the message, so later builder
         * calls still change it.
         */
        private final List<String> messages = new ArrayList<>();
        private String accessTokenUuid;

        public Builder(String aMessage) {
            message = aMessage;
        }

        public Builder message(String aMessage) {
            messages.add(aMessage);
            return this;
        }


        /**
         * A null collection is ignored rather than failing in addAll.
         */
        public Builder messages(Collection<String> aMessages) {
            if (aMessages == null) {
                return this;
            }
            messages.addAll(aMessages);
            return this;
        }

        public Builder messagePlusDot(String aMessage) { return  message(aMessage + ".");}

        public Builder uri(String aUri) {
            uri = aUri;
            return this;
        }

        public Builder ticketUuid(String aUuid) {
            ticketUuid = aUuid;
            return this;
        }

        public Builder accessTokenUuid(String aUuid) {
            accessTokenUuid = aUuid;
            return this;
        }

        public LoggerMessage build() {
            return new LoggerMessage(this);
        }

    }

    public static Builder builder(String aMessage) {
        return new Builder(aMessage);
    }


    /**
     * With null details the main message is null, which getFormattedMessage prints as "null".
     */
    public static Builder builder(IStandardDetails aSd) {
        if (aSd == null) {
            return new Builder(null);
        }

        Builder b;

        // Code "E1" with message "Bad key" gives main message "E1;Bad key"; with no code it is
        // just "Bad key".
        if (Util.isEmptyOrNull(aSd.getCode())) {
            b = new Builder(aSd.getMessage());
        } else {
            b = new Builder(String.format("%1$s;%2$s", aSd.getCode(), aSd.getMessage()));
        }

        // The technical message joins the extra list, so it appears after the dash in the
        // formatted output.
        if (!Util.isEmptyOrNull(aSd.getTechMessage())) {
            b.message(aSd.getTechMessage());
        }
        return b;
    }
        private final String uri;
        private final String ticketUuid;
        private final String message;
        private final List<String> messages;
        private final String accessTokenUuid;

        private LoggerMessage(Builder aBuilder) {
            uri = aBuilder.uri;
            ticketUuid = aBuilder.ticketUuid;
            message = aBuilder.message;
            messages = aBuilder.messages;
            accessTokenUuid = aBuilder.accessTokenUuid;
        }

    /**
     * Output is the main message, " - ", then the non-empty parts joined by ";": the extras
     * (themselves ";"-joined), AccessTokenUuid, SessionUuid taken from ticketUuid, then ClientURI.
     * Message "Done", extras ["a","b"] and uri "/x" give "Done - a;b;ClientURI:/x"; with nothing
     * optional set it gives "Done - ".
     */
    public String getFormattedMessage(){
        Stream.Builder<String> b = Stream.builder();
        if(!messages.isEmpty()) {
            b.add(messages.stream().collect(Collectors.joining(";")));
        }
        if (!Util.isEmptyOrNull(accessTokenUuid)) {
            b.add(String.format("AccessTokenUuid:%1$s", accessTokenUuid));
        }

        if (!Util.isEmptyOrNull(ticketUuid)) {
            b.add(String.format("SessionUuid:%1$s", ticketUuid));
        }

        if (!Util.isEmptyOrNull(uri)) {
            b.add(String.format("ClientURI:%1$s", uri));
        }

        return String.format("%1$s - %2$s", message, b.build().collect(Collectors.joining(";")));

    }


}
