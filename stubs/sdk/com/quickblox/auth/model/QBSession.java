/** Stand-in for the chat SDK's session model: the application session QBAuth.createSession opens. */
package com.quickblox.auth.model;

public class QBSession {
}
