package br.com.calvizo.app
