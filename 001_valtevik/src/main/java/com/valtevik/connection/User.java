package com.valtevik.connection;

/**
 * The user signed in to the server.
 */
public class User {

  /**
   * The user ID.
   */
  private final String userId;

  /**
   * The display name.
   */
  private final String userName;

  /**
   * The e-mail address, may be <code>null</code>.
   */
  private final String email;

  /**
   * <code>true</code> if the user may work with projects.
   */
  private final boolean author;

  /**
   * Constructor.
   * 
   * @param userId The user ID.
   * @param userName The display name.
   * @param email The e-mail address, may be <code>null</code>.
   * @param author <code>true</code> if the user has the author role.
   */
  public User(String userId, String userName, String email, boolean author) {
    // All fields are final: a changed role or name needs a new User.
    this.userId = userId;
    this.userName = userName;
    this.email = email;
    this.author = author;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  public String getEmail() {
    return email;
  }

  public boolean isAuthor() {
    return author;
  }

  @Override
  public String toString() {
    // The e-mail is part of the text and prints as "null" when missing.
    return "User(userId=" + userId + ", userName=" + userName + ", email=" + email + ", author=" + author + ")";
  }
}
