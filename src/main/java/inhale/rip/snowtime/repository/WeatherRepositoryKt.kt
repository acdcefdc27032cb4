package inhale.rip.snowtime.repository
