/*
 * Orders sessions newest first by their updatedAt value.
 */
package life.lazyfox.app.data

class SessionsByUpdatedAtDesc : Comparator<Session> {
    override fun compare(a: Session, b: Session): Int {
        // Swapping the arguments reverses natural order, so later updatedAt sorts first.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
