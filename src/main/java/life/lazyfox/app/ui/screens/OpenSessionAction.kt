package life.lazyfox.app.ui.screens

import life.lazyfox.app.ui.Nav

/**
 * Opens [session] through [nav]; the last argument is true for
 * sessions that are not chats.
 */
internal fun OpenSessionAction(
    nav: Nav,
    session: HostSession,
) = nav.openSession(session.host.id, session.session.id, !session.session.chat)
