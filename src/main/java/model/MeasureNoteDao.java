/*
 * Package-private contract for inserting, listing and deleting notes by id.
 */
package model;

import java.util.List;

interface MeasureNoteDao {
    void insert(MeasureNote note);

    List<MeasureNote> getAll();

    void delete(long id);
}
