// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

/** An authorization to ask for; the listener of its request context answers. */
public class AuthorizeRequest {

    final RequestContext requestContext;

    private AuthorizeRequest(Builder builder) {
        requestContext = builder.m_requestContext;
    }

    public static class Builder {

        private final RequestContext m_requestContext;

        public Builder(RequestContext requestContext) {
            m_requestContext = requestContext;
        }

        /**
         * Ignores the scope, which the real builder adds.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
