package com.braviren.objects.course;

/**
 * Plain data holder for a course of a college: its Parse objectId and its name.
 */
public class Course {
    /**
     * Both fields stay null until their setters are called.
     */
    String courseId;
    String course;

    public Course() {
    }

    public String getCourseId() {
        return this.courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourse() {
        return this.course;
    }

    public void setCourse(String course) {
        this.course = course;
    }
}
