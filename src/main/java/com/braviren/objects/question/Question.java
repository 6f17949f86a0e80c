/*
 * Holds one question row with its answer, author id, student and list-position data. It implements
 * the shared questions-and-answers interface, so code typed to that interface can read entries and
 * update answers and author ids.
 */
package com.braviren.objects.question;

import com.braviren.objects.question_and_answers.QuestionsAndAnswers;
import com.braviren.objects.student.Student;

public class Question implements QuestionsAndAnswers{
    String question;
    String answer;
    String userId;
    /**
     * The int and boolean defaults apply until set: position 0 and not clicked.
     */
    int idForPosition;
    Student student;
    boolean isClickedBoolean;
    
    @Override
    public String getQuestion() {
        return question;
    }

    @Override
    public String getAnswer(){
        return answer;
    }

    @Override
    public String getUserId(){
        return userId;
    }

    @Override
    public Student getStudent(){
        return student;
    }

    @Override
    public void setAnswer(String answer){
        this.answer = answer;
    }

    @Override
    public void setUserId(String userId){
        this.userId = userId;
    }
    
    public boolean getIfClicked() {
        return isClickedBoolean;
    }
    
    public void setIfClicked(boolean isClickedBoolean) {
        this.isClickedBoolean = isClickedBoolean;
    }
    
    public int getIdForPosition() {
        return idForPosition;
    }
    
    /**
     * Takes the row number from the caller; nothing here checks it against other questions, so two
     * questions can hold the same position.
     */
    public void setIdForPosition(int idOfRow) {
        this.idForPosition = idOfRow;
    }
}
