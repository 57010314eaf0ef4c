// Stand-in for the server framework's persistence layer (not available from any registry):
// the checked exception of a failed database read.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
