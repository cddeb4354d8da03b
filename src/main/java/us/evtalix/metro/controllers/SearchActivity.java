package us.evtalix.metro.controllers;

import androidx.appcompat.app.AppCompatActivity;

public class SearchActivity extends AppCompatActivity {
}
