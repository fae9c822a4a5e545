/*
 * An answer: its representation, its metadata and the request it answers.
 */
package org.dorvitor.request;

public interface IResponse
    {
    IRequest getRequest();
    Object getRepresentation();
    IResponseMeta getMeta();
    }
