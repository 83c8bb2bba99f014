/*
 * Fixed sample data: five schools, five professors and three sessions. Each professor's schoolName
 * and each session's professorName are plain strings that match entries in the other lists by
 * exact text, not by id, so renaming one side breaks the link.
 */
package cn.fendatec.app.data

/**
 * Ratings run from 4.2 to 4.9; ids are string counters that restart in each list, so an id alone
 * doesn't say which list an item came from.
 */
val mockSchools = listOf(
    School("1", "Global Institute of Technology", "New York, USA", 4.8, "https://images.unsplash.com/photo-1562774053-701939374585?w=400", "Engineering"),
    School("2", "Green Valley University", "London, UK", 4.5, "https://images.unsplash.com/photo-1541339907198-e08756ebafe3?w=400", "Arts"),
    School("3", "Pacific Academy of Sciences", "Sydney, Australia", 4.7, "https://images.unsplash.com/photo-1523050853064-8521b2096a3f?w=400", "Science"),
    School("4", "Metropolitan Business School", "Berlin, Germany", 4.2, "https://images.unsplash.com/photo-1492538368677-f6e0afe31dcc?w=400", "Business"),
    School("5", "Eastern Medical College", "Tokyo, Japan", 4.9, "https://images.unsplash.com/photo-1519452575417-564c1401ecc0?w=400", "Medical")
)

val mockProfessors = listOf(
    Professor("1", "Dr. Alan Smith", "Computer Science", "Global Institute of Technology", 4.9, "https://i.pravatar.cc/150?u=1", "Expert in AI and Machine Learning."),
    Professor("2", "Prof. Sarah Johnson", "Literature", "Green Valley University", 4.7, "https://i.pravatar.cc/150?u=2", "Passionate about 19th-century novels."),
    Professor("3", "Dr. Michael Chen", "Physics", "Pacific Academy of Sciences", 4.8, "https://i.pravatar.cc/150?u=3", "Researcher in Quantum Computing."),
    Professor("4", "Ms. Emily Davis", "Marketing", "Metropolitan Business School", 4.3, "https://i.pravatar.cc/150?u=4", "Experienced digital marketing consultant."),
    Professor("5", "Dr. Robert Wilson", "Biology", "Eastern Medical College", 4.6, "https://i.pravatar.cc/150?u=5", "Specialist in Molecular Biology.")
)

/**
 * Date and time are display strings, so sorting time as text does not order by time of day: "02:00
 * PM" sorts before "09:00 AM".
 */
val mockSessions = listOf(
    Session("1", "Dr. Alan Smith", "Introduction to AI", "2025-03-25", "10:00 AM", "Confirmed"),
    Session("2", "Prof. Sarah Johnson", "19th Century Literature", "2025-03-26", "02:00 PM", "Pending"),
    Session("3", "Dr. Michael Chen", "Quantum Mechanics", "2025-03-27", "09:00 AM", "Confirmed")
)
