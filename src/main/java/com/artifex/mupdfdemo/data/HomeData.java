/*
 * Serializable holder for one home entry's id, issue, cover, program and zip strings. The
 * constructor passes each argument through its setter.
 */
package com.artifex.mupdfdemo.data;

import java.io.Serializable;

public class HomeData implements Serializable{
    private static final long serialVersionUID = 1L;
    public String id,issue, cover, program, zip;

    public HomeData(String id, String issue, String cover, String program, String zip) {
        setId(id);
        setIssue(issue);
        setCover(cover);
        setProgram(program);
        setZip(zip);
    }

    public String getId() {
        return id;
    }

    /**
     * This is the only public setter, so id is the one value a method can change after
     * construction; the fields themselves are public as well.
     */
    public void setId(String s) {
        id = s;
    }
    public String getIssue() {
        return issue;
    }

    private void setIssue(String s) {
        issue = s;
    }

    public String getCover() {
        return cover;
    }

    private void setCover(String s) {
        cover = s;
    }

    public String getProgram() {
        return program;
    }

    private void setProgram(String s) {
        program = s;
    }

    public String getZip() {
        return zip;
    }

    private void setZip(String s) {
        zip = s;
    }
}
