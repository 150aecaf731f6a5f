/*
 * Maps each ping backend to the PingResult type that parses its output lines; UNIX wraps them in
 * UnixPingResult.
 */
package com.googlecode.garraria;

import java.util.List;

import ping.PingResult;
import ping.UnixPingResult;

public enum Ping$Backend {
    UNIX {
        @Override
        public PingResult getResult(List<String> strings) {
            return new UnixPingResult(strings);
        }
    }
    ;

    public abstract PingResult getResult(List<String> strings);
}
