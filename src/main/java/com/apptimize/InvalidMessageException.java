package com.apptimize;

// A message from the dashboard that cannot be read.
public class InvalidMessageException extends RuntimeException {
}
