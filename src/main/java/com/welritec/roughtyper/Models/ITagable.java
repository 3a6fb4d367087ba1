/*
 * Contract for models that can add a tag and list their tags.
 */
package com.welritec.roughtyper.Models;

import java.util.List;

public interface ITagable {

    int addTag();
    List<Tag> getAllTags();
}
