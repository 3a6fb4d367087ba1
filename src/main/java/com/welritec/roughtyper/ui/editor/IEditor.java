/*
 * Declares a single operation, switchToNote, which takes the note to switch to.
 */
package com.welritec.roughtyper.ui.editor;

import com.welritec.roughtyper.Models.Note;

public interface IEditor {

    void switchToNote(Note targetNote);
}
