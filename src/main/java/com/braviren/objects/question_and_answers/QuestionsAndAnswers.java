/*
 * Declares what a question entry exposes: question, answer, author id and student, with setters
 * for the answer and author id.
 */
package com.braviren.objects.question_and_answers;

import com.braviren.objects.student.Student;

public interface QuestionsAndAnswers {
    
    public String getQuestion();
    public String getAnswer();
    public String getUserId();
    public Student getStudent();
    public void setAnswer(String answer);
    public void setUserId(String userId);
}
