package life.lazyfox.app.data

private class SessionUpdatedDescComparator : Comparator<Session> {
    /**
     * Swapping b and a sorts by updatedAt descending, newest session first.
     */
    override fun compare(a: Session, b: Session): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
