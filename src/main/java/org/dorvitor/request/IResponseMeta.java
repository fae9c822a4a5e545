/*
 * Response metadata: when it expires, and user-supplied fields.
 */
package org.dorvitor.request;

public interface IResponseMeta
    {
    IExpiry getExpiry();
    IRequestResponseFields getUserMetaData();
    }
