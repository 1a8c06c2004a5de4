/*
 * Names four JWT fields. Each constant's toString returns the short key string, for example
 * JWT_PAYLOAD_EXPIRATION_TIME gives "exp".
 */
package com.twilio.client.impl;

/**
 * An enumeration of JWT access to payload data
 */
enum JWTPayload {
  JWT_PAYLOAD_ISSUER {
    @Override
    public String toString() {
      return "iss";
    }
  },
  JWT_PAYLOAD_SCOPE {
    @Override
    public String toString() {
      return "scope";
    }
  },
  JWT_PAYLOAD_EXPIRATION_TIME {
    @Override
    public String toString() {
      return "exp";
    }
  },
  JWT_PAYLOAD_ALGORITHM {
    @Override
    public String toString() {
      return "alg";
    }
  }
}
