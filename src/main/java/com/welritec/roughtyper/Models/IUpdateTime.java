/*
 * Contract for models that set their update timestamp to now.
 */
package com.welritec.roughtyper.Models;

public interface IUpdateTime {
    void updateTimestampToNow();
}
