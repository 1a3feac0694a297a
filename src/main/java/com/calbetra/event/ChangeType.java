package com.calbetra.event;

/**
 * The kind of a {@link Change}. The kinds of one family form an enum implementing this interface
 * (see {@link ContextChangeType}).
 */
public interface ChangeType {
}
